/*
 * Holds the loader's version string as a compile-time constant.
 */
package it.sirius;

public class Release {

	public static final String LOADER_VERSION = "6.19.00";
}
