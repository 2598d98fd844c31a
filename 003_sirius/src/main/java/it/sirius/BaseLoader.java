package it.sirius;

import java.util.ResourceBundle;

/**
 * Fields shared by the dealer's Loader (001) and the updater's Loader (003). The shared core
 * reads them here (BaseLoader.messageBundle, BaseLoader.folder), since each program has its own Loader.
 */
public class BaseLoader {

	/**
	 * Messages of the running program; null until the Loader's main reads the bundle.
	 */
	public static ResourceBundle messageBundle = null;

	/**
	 * Server folder under /bin/ holding the firmware files: paths are "/bin/" + folder + "/...".
	 * Default "PssDealer", the dealer's own tree (/bin/PssDealer), used when no folder argument is
	 * given on the command line.
	 */
	public static String folder = "PssDealer";
}
