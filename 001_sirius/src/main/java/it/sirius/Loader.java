/*
 * Startup entry point for the desktop client. main picks the message bundle from the default
 * locale, takes an optional folder from the first argument, makes sure the per-user application
 * folder exists, then hands off to the Swing event thread. On that thread the look and feel is
 * installed and the main window is built. The inherited static fields messageBundle and folder are
 * set here before any window code runs.
 */
package it.sirius;

import com.formdev.flatlaf.FlatLightLaf;

import it.sirius.data.DBValues;
import it.sirius.ui.MainForm;
import it.sirius.utils.CustomResourceBundleControl;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

public class Loader extends BaseLoader {
	
	//--------------------------------------------
	//
	//		Fields and Constants
	//
	//--------------------------------------------
	
	public static boolean CLOSE = false;
	
	/**
	 * Set only inside the Runnable queued by main, so getMainForm returns null until the event
	 * thread has run it.
	 */
	private static MainForm mainForm = null;
	
	public static DBValues initialDBValues = null;
	
	
	//--------------------------------------------
	//
	//		Methods
	//
	//--------------------------------------------
	
	public static void main(String[] args) {
		// A German default locale loads the bundle through the custom control; every other locale
		// uses the standard lookup.
		if (Locale.getDefault().getLanguage().equals("de")) {
			messageBundle = ResourceBundle.getBundle("messageBundle", new CustomResourceBundleControl());
		} else {
			messageBundle = ResourceBundle.getBundle("messageBundle", Locale.getDefault());
		}
		
		// Read the first command line argument for the folder
		if (args.length > 0)
			folder = args[0];
		
		// An empty value means the folder path could not be built, so creation is skipped.
		if (!Constants.APPLICATION_FOLDER.isEmpty())
			createApplicationFolder();
		
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The look and feel is installed before MainForm is constructed so its components
				// pick it up.
				FlatLightLaf.setup();
				
				mainForm = new MainForm();
			}
		});
	}
	
	public static MainForm getMainForm() {
		return mainForm;
	}
	
	private static void createApplicationFolder() {
		File appFolder = new File(Constants.APPLICATION_FOLDER);
		// mkdir creates only the last path element, so its parent must already exist.
		if (!appFolder.exists())
			appFolder.mkdir();
	}

}
