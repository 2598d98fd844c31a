package it.sirius.ui;

import it.sirius.Loader;
import it.sirius.console.DataPacket;
import it.sirius.console.Serial;
import it.sirius.db.Value;
import it.sirius.hardware.MicroLoader;
import it.sirius.test.CyclicBTUpdateTest;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class LoaderForm extends JFrame implements ActionListener {

    private static final Logger log = Logger.getLogger(LoaderForm.class.getName());


    // codici di uscita
    public static final int BACK_BTN_EXIT_CODE = 1000;        // bottone indietro premuto
    public static final int NEXT_BTN_EXIT_CODE = 2000;        // bottone avanti premuto

    private final boolean ENABLE_BLE = true;

    private final LoaderForm INSTANCE;
    private boolean ON_UPDATE = false;                      // se siamo in fase di aggiornamento
    private boolean ON_RECOVERY = false;

    private Value odometer = null;
    private boolean first = true;

    private boolean UPDATE_MOTOR = true;
    private boolean UPDATE_DISPLAY = true;
    private boolean UPDATE_BLE_CORE = true;
    private boolean UPDATE_BLE_APP = true;
    private boolean UPDATE_FINISHED_MOTOR = false;
    private boolean UPDATE_FINISHED_DISPLAY = false;
    private boolean UPDATE_FINISHED_BLE_CORE = false;
    private boolean UPDATE_FINISHED_BLE_APP = false;
    private boolean UPDATE_FINISHED_WITH_ERROR = false;
    private boolean UPDATE_RECOVERY_MOTOR = false;
    private boolean UPDATE_RECOVERY_DISPLAY = false;
    private boolean UPDATE_RECOVERY_BLE = false;
    private boolean SKIP_CHECK_VERSION = false;

    private boolean isAlreadyUpdateShowed = false;

    public static volatile boolean ENABLE_PING = true;

    public static volatile boolean ON_BIOS = false;
    public static int DISPLAY_TYPE = -1;
    public static int MOTOR_TYPE = -1;
    public static int FW_VER_BOARD = -1;
    public static int DISPLAY_FAMILY = -1;               // famiglia display
    public static String BIOS_BOARD = null;

    public static boolean firmwareDetected = false;
    public static String fwVer = null;  // parametro versione fw rilevata

    private static boolean IS_MTI = false;

    private JLabel lblMessage;
    private JLabel lblSerialPort;
    private JLabel lblCurrentStep;
    private JButton scanButton;
    private JProgressBar overallProgressBar;
    private JProgressBar uploadProgressBar;

    private JLabel lblMotor;
    private JLabel lblMotorLocal;
    private JLabel lblMotorOnline;
    private JLabel lblMotorStatus;

    private JLabel lblDisplay;
    private JLabel lblDisplayLocal;
    private JLabel lblDisplayOnline;
    private JLabel lblDisplayStatus;

    private JLabel lblBleCore;
    private JLabel lblBleCoreLocal;
    private JLabel lblBleCoreOnline;
    private JLabel lblBleCoreStatus;

    private JLabel lblBleApp;
    private JLabel lblBleAppLocal;
    private JLabel lblBleAppOnline;
    private JLabel lblBleAppStatus;

    private JButton btnUpload;

    private int currentStep;

    private SerialHardwarePinger pinger;

    private SerialMotorUpdater motorUpdateWorker;

    private SerialDatabaseStringWriter databaseWorker;

    private SerialDisplayUpdater displayUpdateWorker;

    private SerialBleCoreUpdater bleCoreUpdateWorker;

    private SerialBleAppUpdaterMTI bleAppUpdateWorkerMTI;

    private SerialBleAppUpdater bleAppUpdateWorker;

    private MicroLoader ml;

    private final int WINDOWS_VERSION;
    private int firmwareRetry = 150;

    private final ImageIcon passIcon;
    private final ImageIcon failIcon;
    private final ImageIcon uploadIcon;

    private JMenuBar menuBar;
    private JMenu menuOptions;
    private JCheckBoxMenuItem menuItemUpgrade;
    private JCheckBoxMenuItem menuItemDowngrade;
    private JCheckBoxMenuItem menuItemSwitchBattery;
    private JCheckBoxMenuItem menuItemRecoveryMotor;

    private JCheckBoxMenuItem menuItemRecoveryDisplay;
    private JCheckBoxMenuItem menuItemRecoveryBle;
    private JLabel lblRecovery;
    private boolean manualPortSet = false;
    private ChangeLogForm changeLogForm;
    private JButton btnNext;
    private JButton btnBack;

    /**
     * Runs the whole update sequence off the event thread: display, then motor, then BLE core,
     * then BLE app. Each phase is started by its serial worker and then polled through the
     * UPDATE_FINISHED_* flags. Swing components are touched directly from this background thread.
     */
    public class UpdateManager extends SwingWorker<Void, Void> {

        @Override
        protected Void doInBackground() throws Exception {

            // The thread is renamed after the worker class so it can be identified in thread dumps
            // and logs.
            Thread.currentThread().setName(this.getClass().getName());

            ON_UPDATE = true;
            UPDATE_FINISHED_WITH_ERROR = false;

            stopPinger();

            menuItemRecoveryDisplay.setEnabled(false);
            menuItemRecoveryMotor.setEnabled(false);
            menuItemRecoveryBle.setEnabled(false);

            btnUpload.setEnabled(false);
            scanButton.setEnabled(false);
            lblCurrentStep.setText("");

            currentStep = 0;
            overallProgressBar.setValue(0);
            uploadProgressBar.setValue(0);

            int totalSteps = 1;

            // Recovery selections are applied in order: display, motor (only on BIOS), then BLE.
            // When several are ticked, the last matching block decides which components run, but
            // ON_RECOVERY stays true.
            if (menuItemRecoveryDisplay.isSelected()) {  // flag recovery selezionato
                ON_RECOVERY = true;
                UPDATE_MOTOR = false;
                UPDATE_DISPLAY = true;
                UPDATE_BLE_CORE = false;
                UPDATE_BLE_APP = false;
            }

            if (ON_BIOS && menuItemRecoveryMotor.isSelected()) {  // flag recovery selezionato
                ON_RECOVERY = true;
                UPDATE_MOTOR = true;
                UPDATE_DISPLAY = false;
                UPDATE_BLE_CORE = false;
                UPDATE_BLE_APP = false;
                // Motor recovery adds 6 steps here and UPDATE_MOTOR then adds 6 more below, so the
                // bar maximum becomes 13 for a motor-only recovery even though one motor phase
                // runs.
                totalSteps = totalSteps + 6;
            }

            if (menuItemRecoveryBle.isSelected()) {  // flag recovery selezionato
                ON_RECOVERY = true;
                UPDATE_MOTOR = false;
                UPDATE_DISPLAY = false;
                UPDATE_BLE_CORE = true;
                UPDATE_BLE_APP = true;
            }

            // A component that is not selected starts already "finished", so its wait loop is
            // skipped. A selected one stays unfinished until its worker sets the flag or an error
            // is raised.
            UPDATE_FINISHED_DISPLAY = !UPDATE_DISPLAY;
            UPDATE_FINISHED_MOTOR = !UPDATE_MOTOR;
            UPDATE_FINISHED_BLE_CORE = !UPDATE_BLE_CORE;
            UPDATE_FINISHED_BLE_APP = !UPDATE_BLE_APP;

            // Step weights per component: display 6, motor 6, BLE core 5, BLE app 6, plus a base
            // of 1. For example, a full update with no recovery gives 1+6+6+5+6 = 24.
            if (UPDATE_DISPLAY) {
                totalSteps += 6;
            }

            if (UPDATE_MOTOR) {
                totalSteps += 6;
            }

            if (UPDATE_BLE_CORE) {
                totalSteps += 5;
            }

            if (UPDATE_BLE_APP) {
                totalSteps += 6;
            }

            // There is a 500 ms pause after the pinger is stopped, before the first serial
            // command.
            Thread.sleep(500);

            // The maximum is fixed before the noDisplay/noMotor/MTI exclusions below, so skipped
            // components still count toward the total. The final setValue(totalSteps) fills the
            // bar regardless.
            overallProgressBar.setMaximum(totalSteps);

            btnNext.setEnabled(false);
            btnBack.setEnabled(false);

            // disabilita componenti
            if (Loader.noDisplay) {
                UPDATE_DISPLAY = false;
            }

            ///////////////////////////////////////////////////////////////
            // DISPLAY
            ///////////////////////////////////////////////////////////////

            if (UPDATE_DISPLAY) {

                Serial.sendWriteVarString("enableDisplayCloudDrive", "1");  // attiva cloud drive

                // controllo risposta display
                DataPacket dp = Serial.getSerialResponse((byte) 0x02, 100L);

                if (dp == null) {
                    System.out.println("DISPLAY PACKET @ " + System.currentTimeMillis());
                    UPDATE_FINISHED_WITH_ERROR = true;
                    UPDATE_FINISHED_DISPLAY = true;
                } else {
                    serialUpdateDisplay();
                }

                // A version file is read for family 6 always, and for family 5 only in recovery.
                // The file name is built from the family number, e.g. family 6 gives
                // "displayV6.txt".
                if ((ON_RECOVERY && DISPLAY_FAMILY == 5) || DISPLAY_FAMILY == 6) {
                    getDisplayVersion("displayV" + DISPLAY_FAMILY + ".txt");
                }
                boolean blink = false;

                // Polling loop. It ends when the worker sets UPDATE_FINISHED_DISPLAY, or breaks on
                // UPDATE_FINISHED_WITH_ERROR after restarting the pinger. There is no timeout of
                // its own, so a worker that never sets either flag keeps this thread here.
                while (!UPDATE_FINISHED_DISPLAY) {

                    // interrompo update in caso di errori
                    if (UPDATE_FINISHED_WITH_ERROR) {
                        // On error, ON_UPDATE is cleared and pinging resumes here, but execution
                        // still continues through the later sections and the final dialog.
                        ON_UPDATE = false;
                        startPinger();
                        break;
                    }

                    Thread.sleep(500);

                    // blink icona aggiornata
                    if (blink) {
                        lblDisplayStatus.setIcon(uploadIcon);
                    } else {
                        lblDisplayStatus.setIcon(null);
                    }

                    // The flag toggles every 500 ms, so the icon and recovery label change state
                    // twice a second.
                    blink = !blink;

                    if (ON_RECOVERY) {

                        lblRecovery.setVisible(true);
                        // Toggle colore del testo per effetto blink
                        if (blink) {
                            lblRecovery.setForeground(Color.WHITE);
                        } else {
                            lblRecovery.setForeground(Color.BLACK);
                        }

                    }
                }

                if (UPDATE_FINISHED_WITH_ERROR) { // controllo se sono andato in update con errore
                    lblDisplayStatus.setIcon(failIcon);
                } else {
                    lblDisplayStatus.setIcon(passIcon);
                    lblDisplayLocal.setText(lblDisplayOnline.getText());
                }

                // The pinger may have been restarted by the error path, so it is stopped again
                // before polling the display.
                stopPinger();

                long start = System.currentTimeMillis();
                // Waits up to 10 s for the display to report ready, checking every 200 ms.
                // Execution continues on timeout either way.
                while (!displayReady() && (System.currentTimeMillis() - start) < 10000) {
                    Thread.sleep(200);
                }

            }

            ///////////////////////////////////////////////////////////////
            // MOTOR
            ///////////////////////////////////////////////////////////////

            if (Loader.noMotor) {
                UPDATE_MOTOR = false;
            }

            if (UPDATE_MOTOR) {

                serialMotorUpdate();

                boolean blink = false;

                while (!UPDATE_FINISHED_MOTOR) {

                    // interrompo update in caso di errori
                    if (UPDATE_FINISHED_WITH_ERROR) {
                        ON_UPDATE = false;
                        startPinger();
                        break;
                    }

                    // The motor loop polls every 2 s rather than 500 ms, so the motor icon blinks
                    // more slowly.
                    Thread.sleep(2000);

                    // blink icona aggiornata
                    if (blink) {
                        lblMotorStatus.setIcon(uploadIcon);
                    } else {
                        lblMotorStatus.setIcon(null);
                    }

                    blink = !blink;

                    if (ON_RECOVERY) {

                        lblRecovery.setVisible(true);
                        // Toggle colore del testo per effetto blink
                        if (blink) {
                            lblRecovery.setForeground(Color.WHITE);
                        } else {
                            lblRecovery.setForeground(Color.BLACK);
                        }

                    }
                }

                if (UPDATE_FINISHED_WITH_ERROR) { // controllo se sono andato in update con errore
                    lblMotorStatus.setIcon(failIcon);
                } else {
                    lblMotorStatus.setIcon(passIcon);
                    lblMotorLocal.setText(lblMotorOnline.getText());

                    // A successful motor pass also marks the display as updated and copies its
                    // online version into the local label. The same happens after BLE core and BLE
                    // app below, even if those components were not selected.
                    lblDisplayStatus.setIcon(passIcon);
                    lblDisplayLocal.setText(lblDisplayOnline.getText());
                }

            }

            ///////////////////////////////////////////////////////////////
            // CORE BLE
            ///////////////////////////////////////////////////////////////

            // aggiorno core solo se il modulo non è MTI
            if (UPDATE_BLE_CORE && !isMTI()) {
                serialUpdateBleCore();

                boolean blink = false;

                // controllo fine aggiornamento core
                while (!UPDATE_FINISHED_BLE_CORE) {

                    // interrompo update in caso di errori
                    if (UPDATE_FINISHED_WITH_ERROR) {
                        ON_UPDATE = false;
                        startPinger();
                        break;
                    }

                    Thread.sleep(500);

                    // blink icona aggiornata
                    if (blink) {
                        lblBleCoreStatus.setIcon(uploadIcon);
                    } else {
                        lblBleCoreStatus.setIcon(null);
                    }

                    blink = !blink;

                    if (ON_RECOVERY) {

                        lblRecovery.setVisible(true);
                        // Toggle colore del testo per effetto blink
                        if (blink) {
                            lblRecovery.setForeground(Color.WHITE);
                        } else {
                            lblRecovery.setForeground(Color.BLACK);
                        }

                    }
                }

                if (UPDATE_FINISHED_WITH_ERROR) { // controllo se sono andato in update con errore
                    lblBleCoreStatus.setIcon(failIcon);

                } else {
                    lblDisplayStatus.setIcon(passIcon);
                    lblDisplayLocal.setText(lblDisplayOnline.getText());

                    lblMotorStatus.setIcon(passIcon);
                    lblMotorLocal.setText(lblMotorOnline.getText());

                    lblBleCoreStatus.setIcon(passIcon);
                    lblBleCoreLocal.setText(lblBleCoreOnline.getText());

                }
            }

            ///////////////////////////////////////////////////////////////
            // APP BLE
            ///////////////////////////////////////////////////////////////
            if (UPDATE_BLE_APP) {

                // MTI modules use a separate app updater; every other module uses the standard
                // one. Both are expected to set UPDATE_FINISHED_BLE_APP or
                // UPDATE_FINISHED_WITH_ERROR.
                if (!isMTI()) {

                    serialUpdateBle();

                } else {
                    serialUpdateBleMTI();
                }

                boolean blink = false;

                while (!UPDATE_FINISHED_BLE_APP) {

                    // interrompo update in caso di errori
                    if (UPDATE_FINISHED_WITH_ERROR) {
                        ON_UPDATE = false;
                        startPinger();
                        break;
                    }

                    Thread.sleep(500);

                    // blink icona aggiornata
                    if (blink) {
                        lblBleAppStatus.setIcon(uploadIcon);
                    } else {
                        lblBleAppStatus.setIcon(null);
                    }

                    blink = !blink;

                    if (ON_RECOVERY) {

                        lblRecovery.setVisible(true);
                        // Toggle colore del testo per effetto blink
                        if (blink) {
                            lblRecovery.setForeground(Color.WHITE);
                        } else {
                            lblRecovery.setForeground(Color.BLACK);
                        }

                    }

                }

                if (UPDATE_FINISHED_WITH_ERROR) { // controllo se sono andato in update con errore
                    lblBleAppStatus.setIcon(failIcon);

                } else {
                    lblMotorStatus.setIcon(passIcon);
                    lblMotorLocal.setText(lblMotorOnline.getText());

                    lblDisplayStatus.setIcon(passIcon);
                    lblDisplayLocal.setText(lblDisplayOnline.getText());
                    
                    lblBleCoreStatus.setIcon(passIcon);
                    lblBleCoreLocal.setText(lblBleCoreOnline.getText());
                    
                    lblBleAppStatus.setIcon(passIcon);
                    lblBleAppLocal.setText(lblBleAppOnline.getText());
                }

                // The pinger is stopped and there is a 1 s pause before the port is closed, so no
                // ping is in flight during close. Close errors are only printed, so waitRestart
                // still runs.
                stopPinger();
                Thread.sleep(1000);

                try {
                    Serial.closeConnection();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Only the BLE app path waits for the device to restart. This follows the explicit
                // close above.
                waitRestart();

            }

            // This runs on every path, including after error breaks that restarted the pinger, so
            // the pinger is always stopped before the cyclic test and the final close.
            stopPinger();

            Thread.sleep(1000);

            // se test ciclico avvio l'aggiornamento BT ciclico
            if (Loader.cyclicTest) {
                // The cyclic test reuses the port name shown in the label, with an argument of
                // 500. It runs before the connection is closed here.
                CyclicBTUpdateTest.cyclicBTUpdate(lblSerialPort.getText(), 500);
            }

            // The close may repeat the one done in the BLE section. Any exception is printed and
            // ignored so the final status is still shown.
            try {
                Serial.closeConnection();

            } catch (Exception e) {
                e.printStackTrace();
            }

            Thread.sleep(1500);

            overallProgressBar.setValue(totalSteps);

            if (UPDATE_FINISHED_WITH_ERROR) {
                JOptionPane.showMessageDialog(null, Loader.getMsgUpdateFailed(),
                        "Update status", JOptionPane.INFORMATION_MESSAGE);

            } else {

                String message = Loader.getMsgUpdateSuccess();
                // An empty or blank success message from Loader falls back to a fixed text.
                if (message == null || message.trim().isEmpty()) {
                    message = "Update Completato";
                }

                // The dialog is built by hand so it can be set always-on-top. This matters because
                // it has no parent frame.
                JOptionPane optionPane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE);
                JDialog dialog = optionPane.createDialog(null, "Update status");
                dialog.setAlwaysOnTop(true);
                dialog.setVisible(true);

            }

            if (changeLogForm != null) {
                changeLogForm.dispose();
            }

            btnNext.setEnabled(true);
            btnBack.setEnabled(true);

            // ON_UPDATE is cleared only here on success. The error paths cleared it earlier, and
            // Next/Back are re-enabled in both cases.
            ON_UPDATE = false;

            return null;
        }

    }

    private Set<String> blacklistedPorts = new HashSet<>();

    private static boolean cleanupDone = false;
    private static final Object cleanupLock = new Object();

}
