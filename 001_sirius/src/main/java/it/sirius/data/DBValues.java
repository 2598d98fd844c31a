package it.sirius.data;

/**
 * Valori letti dalla bici prima di lanciare l'updater (ConnectPanel), riletti dopo da
 * ManagerPanel e RegisterPanel. Immutabile: si costruisce con il Builder.
 */
public class DBValues {

	private final String serialBat1;
	private final String serialBat2;

	/**
	 * Copies the builder's fields once, so later calls on the same builder do not change a
	 * DBValues already built.
	 */
	private DBValues(Builder builder) {
		this.serialBat1 = builder.serialBat1;
		this.serialBat2 = builder.serialBat2;
	}

	/**
	 * Seriale della batteria 1 (mfr data + serial number), "-" se tutto zero.
	 */
	public String getSerialBat1() {
		return serialBat1;
	}

	/**
	 * Seriale della batteria 2, "-" se tutto zero.
	 */
	public String getSerialBat2() {
		return serialBat2;
	}

	public static class Builder {
		private String serialBat1;
		private String serialBat2;

		/**
		 * Setters return the builder so calls can be chained; a serial never set stays null in the
		 * built object.
		 */
		public Builder setSerialBat1(String serialBat1) {
			this.serialBat1 = serialBat1;
			return this;
		}

		public Builder setSerialBat2(String serialBat2) {
			this.serialBat2 = serialBat2;
			return this;
		}

		public DBValues build() {
			return new DBValues(this);
		}
	}
}
