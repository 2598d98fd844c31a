package it.sirius;

import com.formdev.flatlaf.FlatLightLaf;

import it.sirius.ui.LoaderForm;
import it.sirius.utils.CustomResourceBundleControl;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

/**
 * Entry point that reads launch flags from the command line, picks localized end-of-update
 * messages, then opens the loader window on the Swing event thread.
 */
public class Loader extends BaseLoader {
    private static final String PSS_LAUNCH_CMD="PSS_LAUNCH";
    private static final String DEALER_LAUNCH_CMD="DEALER_LAUNCH";
    public static boolean offline=false;

    private static boolean isPSSLaunch=false;
    private static boolean isDealerLaunch=false;
    private static boolean isExternalLaunch=false;

    private static String msgUpdateSuccess="";
    private static String msgUpdateFailed="";
    private static String msgAlreadyUpdated="";



    public static String getMsgUpdateSuccess() {
        return msgUpdateSuccess;
    }

    public static String getMsgUpdateFailed() {
        return msgUpdateFailed;
    }

    public static String getMsgAlreadyUpdated() {
        return msgAlreadyUpdated;
    }

    public static boolean isPSSLaunch() {
        return isPSSLaunch;
    }

    public static boolean isDealerLaunch() {
        return isDealerLaunch;
    }

    public static boolean isExternalLaunch() {
        return isExternalLaunch;
    }

    public static void main(String[] args) {
        // German is the only language that goes through CustomResourceBundleControl; every other
        // locale uses the standard bundle lookup.
        if (Locale.getDefault().getLanguage().equals("de")) {
            messageBundle = ResourceBundle.getBundle("messageBundle", new CustomResourceBundleControl());
        } else {
            messageBundle = ResourceBundle.getBundle("messageBundle", Locale.getDefault());
        }

        // Arguments are matched exactly and case-sensitively. Any unrecognized argument is taken
        // as the folder, so with several the last one wins.
        for (String arg : args) {
            if(arg.equals(PSS_LAUNCH_CMD)) {
                isPSSLaunch=true;
            }
            else if(arg.equals(DEALER_LAUNCH_CMD)) {
                isDealerLaunch=true;
            }
            else if(arg.equals("-offline")) {
                offline=true;
            }
            else {
                folder=arg;
            }
        }

        // External means launched by either PSS or a dealer; with neither flag this stays false.
        isExternalLaunch=isPSSLaunch||isDealerLaunch;

        // Both external launch modes share the ".PSS" message variants.
        if(isPSSLaunch||isDealerLaunch) {
            msgUpdateSuccess= messageBundle.getString("loader.update.success.finish.PSS");
            msgUpdateFailed= messageBundle.getString("loader.update.error.finish.PSS");
            msgAlreadyUpdated=messageBundle.getString("loader.update.minor_version.PSS");
        }
        else {
            msgUpdateSuccess= messageBundle.getString("loader.update.success.finish");
            msgUpdateFailed= messageBundle.getString("loader.update.error.finish");
            msgAlreadyUpdated=messageBundle.getString("loader.update.minor_version");
        }



        // The look and feel is set up on the event thread before the form is built, so the form
        // picks it up.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                FlatLightLaf.setup();
                
                new LoaderForm();

            }
        });
    }
}
