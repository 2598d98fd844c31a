package it.sirius.hardware;

import java.nio.charset.StandardCharsets;

/**
 * Risposta del bootloader a CMD_UPLOAD_START: "hardware;preparation;version;microVersion".
 */
public class Header {
	private String hardware;
	private String preparation;
	private int versionNumber;
	private String microVersion;

	public Header(byte[] data) {
		super();
		// Limit -1 keeps trailing empty fields, so "a;b;3;" still yields four fields, with an
		// empty microVersion.
		String[] f = new String(data, StandardCharsets.US_ASCII).trim().split(";", -1);
		if (f.length < 4) {
			throw new IllegalArgumentException("bad header: " + new String(data, StandardCharsets.US_ASCII));
		}
		this.hardware = f[0].trim();
		this.preparation = f[1].trim();
		// A non-numeric version field throws NumberFormatException, itself an
		// IllegalArgumentException.
		this.versionNumber = Integer.parseInt(f[2].trim());
		this.microVersion = f[3].trim();
	}

	public String getHardware() {
		return hardware;
	}

	public String getPreparation() {
		return preparation;
	}

	public int getVersionNumber() {
		return versionNumber;
	}

	public String getMicroVersion() {
		return microVersion;
	}
}
