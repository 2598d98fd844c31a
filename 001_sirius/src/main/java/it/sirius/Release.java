/*
 * Holds the release version string as a single constant.
 */
package it.sirius;

public class Release {
	
	public static final String RELEASE = "2.99.29";
	
}
