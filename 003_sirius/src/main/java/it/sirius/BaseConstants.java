package it.sirius;

/**
 * Constants shared by every program; Constants extends this class.
 */
public class BaseConstants {

	/**
	 * Root of the file server (no trailing slash): "/bin/..." paths are appended to it. The system
	 * property sirius.base.url overrides it, e.g. to point at a local stand-in.
	 */
	public static final String BASE_URL = System.getProperty("sirius.base.url", "https://api.vendor.example");
}
