package it.sirius.db;

/**
 * Coppia nome/valore di un parametro da scrivere sulla scheda.
 */
public class Value {
	private String name;
	private String value;

	/**
	 * Comes from loadFromCryptedStream: the name is the text before the first '=' and the value is
	 * the rest.
	 */
	public Value(String name, String value) {
		super();
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
