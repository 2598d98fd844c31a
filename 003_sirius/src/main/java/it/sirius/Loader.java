/*
 * Starts the loader application. It prints JVM and system diagnostics, loads the message bundle
 * for the default locale and turns command-line arguments into static flags. It then picks the
 * update result messages for an external or a local launch and creates a LoaderForm on the Swing
 * event thread. Other classes read the launch state through the static fields and getters, so
 * those values are settled only after main has run its argument loop. messageBundle and folder are
 * inherited fields and are written here.
 */
package it.sirius;

import com.formdev.flatlaf.FlatLightLaf;

import it.sirius.ui.LoaderForm;
import it.sirius.utils.CustomResourceBundleControl;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

public class Loader extends BaseLoader {

    /**
     * Bare tokens with no leading dash, matched exactly and case-sensitively in main.
     */
    private static final String PSS_LAUNCH_CMD = "PSS_LAUNCH";

    private static final String DEALER_LAUNCH_CMD = "DEALER_LAUNCH";

    private static final String TEST_CMD = "TEST";

    private static final String TEST_PIER = "PIER";

    /**
     * Port name read from the argument after --port; stays null when the option is absent or is
     * the last argument.
     */
    public static String SPECIFIED_PORT = null;

    /**
     * Set by -offline and also forced on by -cyclicbtapptest.
     */
    public static boolean offline = false;

    private static boolean isTest = false;

    private static boolean isPSSLaunch = false;

    private static boolean isDealerLaunch = false;

    /**
     * True when PSS_LAUNCH, DEALER_LAUNCH or both were given; computed only after the whole
     * argument loop.
     */
    private static boolean isExternalLaunch = false;

    public static boolean testPier = false;

    public static boolean noDisplay = false;

    public static boolean noMotor = false;

    public static boolean cyclicTest = false;

    // Messaggi usati nell'aggiornamento, locale o da PSS/DealerTool
    private static String msgUpdateSuccess = "";
    private static String msgUpdateFailed = "";
    private static String msgAlreadyUpdated = "";

    //-----------------------------------------------------------------------------------
    public static String getMsgUpdateSuccess() {
        return msgUpdateSuccess;
    }

    //-----------------------------------------------------------------------------------
    public static String getMsgUpdateFailed() {
        return msgUpdateFailed;
    }

    //-----------------------------------------------------------------------------------
    public static String getMsgAlreadyUpdated() {
        return msgAlreadyUpdated;
    }

    //-----------------------------------------------------------------------------------
    public static boolean isPSSLaunch() {
        return isPSSLaunch;
    }

    //-----------------------------------------------------------------------------------
    public static boolean isDealerLaunch() {
        return isDealerLaunch;
    }

    //-----------------------------------------------------------------------------------
    public static boolean isExternalLaunch() {
        return isExternalLaunch;
    }

    //-----------------------------------------------------------------------------------
    public static boolean isTest() {
        return isTest;
    }

    //-----------------------------------------------------------------------------------
    public static void main(String[] args) {
        SystemInfoLog.printInfo();
        // German uses a custom bundle control, and every other language uses the standard lookup
        // for the default locale.
        if (Locale.getDefault().getLanguage().equals("de")) {
            messageBundle = ResourceBundle.getBundle("messageBundle", new CustomResourceBundleControl());
        } else {
            messageBundle = ResourceBundle.getBundle("messageBundle", Locale.getDefault());
        }
        //------------------------------------------------------
        // Legge gli argomenti da riga di comando
        //------------------------------------------------------
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals(PSS_LAUNCH_CMD)) {
                isPSSLaunch = true;
            } else if (arg.equals(DEALER_LAUNCH_CMD)) {
                isDealerLaunch = true;
            } else if (arg.equals("-offline")) {
                offline = true;
            } else if (arg.equals(TEST_CMD)) {
                isTest = true;
            } else if (arg.equals("-testpier")) {
                testPier = true;
            } else if (arg.equals("-nodisplay")) {
                System.out.println("NO DISPLAY");
                noDisplay = true;
            } else if (arg.equals("-nomotor")) {
                System.out.println("NO MOTOR");
                noMotor = true;
            } else if (arg.equals("-cyclicbtapptest")) {
                System.out.println(" CYCLIC BT TEST");
                cyclicTest = true;
                offline = true;
                folder = "FW_TEST_1";
            } else if (arg.equals("--port") && i + 1 < args.length) {
                // Legge il nome della porta dopo --port
                i++;

                SPECIFIED_PORT = args[i];
                System.out.println("Porta specificata manualmente: " + SPECIFIED_PORT);
            } else {
                folder = arg;
            }
        }
        isExternalLaunch = isPSSLaunch || isDealerLaunch;
        // getString throws MissingResourceException for an absent key, which would end main before
        // the UI is created.
        if (isPSSLaunch || isDealerLaunch) {
            msgUpdateSuccess= messageBundle.getString("loader.update.success.finish.PSS");
            msgUpdateFailed = messageBundle.getString("loader.update.error.finish.PSS");
            msgAlreadyUpdated = messageBundle.getString("loader.update.minor_version.PSS");
        } else {
            msgUpdateSuccess= messageBundle.getString("loader.update.success.finish");
            msgUpdateFailed = messageBundle.getString("loader.update.error.finish");
            msgAlreadyUpdated = messageBundle.getString("loader.update.minor_version");
        }
        // Setup runs before the form is built, so its components are created under the FlatLaf
        // look and feel.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                FlatLightLaf.setup();
                new LoaderForm();
            }
        });
    }
}
