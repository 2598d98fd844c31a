package it.sirius.ui;

import it.sirius.Loader;
import it.sirius.console.DataPacket;
import it.sirius.console.Serial;
import it.sirius.utils.Utils;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ActionListener;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import jssc.SerialPortList;

/**
 * Main loader window; a single SerialHardwarePinger worker drives its labels, icons and menu items
 * from the state of the serial port and of the connected board.
 */
public class LoaderForm extends JFrame implements ActionListener {

    /**
     * While true, each ping cycle only refreshes firmwareDetected and ON_BIOS and skips every
     * version comparison, so the labels stay as they were when the update began.
     */
    private boolean ON_UPDATE = false;

    /**
     * Cleared after the first BIOS detection, so the "turn on bike" warning appears only on that
     * first BIOS cycle and not on every ping.
     */
    private boolean first = true;

    // Gestisce cosa fare appena si connette una board
    private boolean UPDATE_MOTOR = true;
    private boolean UPDATE_DISPLAY = true;

    /**
     * The BLE flags are only recalculated when a type 1 display is present; on every other path
     * they are forced to false.
     */
    private boolean UPDATE_BLE_CORE = true;
    private boolean UPDATE_BLE_APP = true;
    private boolean SKIP_CHECK_VERSION = false;

    /**
     * Makes sure the "already updated" dialog opens once per session, even though the ping loop
     * reaches the same all-up-to-date state about every 100 ms.
     */
    private boolean isAlreadyUpdateShowed = false;

    /**
     * Volatile because other threads change it while the worker polls it; setting it to false
     * makes the worker cancel itself and return.
     */
    public static volatile boolean ENABLE_PING = true;
    public static volatile boolean ON_BIOS = false;
    /**
     * These board descriptors are public and static, and -1 means "not read yet". Each successful
     * ping cycle overwrites them.
     */
    public static int DISPLAY_TYPE = -1;
    public static int MOTOR_TYPE = -1;
    public static int FW_VER_BOARD = -1;
    public static int DISPLAY_FAMILY = -1;
    public static String BIOS_BOARD = null;

    public static boolean firmwareDetected = false;

    public static String fwVer = null;

    /**
     * Once set it is never cleared in this loop, so a later non-MTI board in the same session
     * still counts as MTI wherever this flag is read.
     */
    private static boolean IS_MTI = false;

    private JLabel lblSerialPort;

    private JProgressBar overallProgressBar;
    private JProgressBar uploadProgressBar;

    private JLabel lblMotorLocal;
    private JLabel lblMotorOnline;
    private JLabel lblMotorStatus;
    private JLabel lblDisplayLocal;
    private JLabel lblDisplayOnline;
    private JLabel lblDisplayStatus;
    private JLabel lblBleCoreLocal;
    private JLabel lblBleCoreStatus;
    private JLabel lblBleAppLocal;
    private JLabel lblBleAppStatus;


    private JButton btnUpload;

    private final ImageIcon passIcon;
    private final ImageIcon failIcon;
    private final ImageIcon uploadIcon;

    private JMenu menuOptions;

    private JCheckBoxMenuItem menuItemUpgrade;
    private JCheckBoxMenuItem menuItemDowngrade;
    private JCheckBoxMenuItem menuItemSwitchBattery;

    private JCheckBoxMenuItem menuItemRecoveryDisplay;
    private JCheckBoxMenuItem menuItemRecoveryBle;

    // Thread che si occupa di verificare board e display collegati
    private class SerialHardwarePinger extends SwingWorker<Void, Void> {
        @Override
        protected Void doInBackground() throws Exception {
            // Gives the background thread a recognisable name, to help when reading thread dumps
            // and the stack traces printed below.
            Thread.currentThread().setName(this.getClass().getName());
            overallProgressBar.setStringPainted(false);
            overallProgressBar.setString("");
            uploadProgressBar.setStringPainted(false);
            uploadProgressBar.setString("");
            ON_BIOS = false;
            firmwareDetected = false;
            // Wraps around between 1 and 2 but is read nowhere else in this method.
            int cicleCounter = 0;
            while (true) {
                if (!ENABLE_PING) {
                    // cancel(true) can return false while the worker is changing state, so it is
                    // retried every 10 ms until the cancellation is accepted.
                    while (!cancel(true))
                        Thread.sleep(10);
                    return null;
                }
                try {
                    // Throttles polling to roughly ten probes per second, so serial requests are
                    // not sent back to back.
                    Thread.sleep(100);
                    if (!Serial.isOpened()) {
                        // porta COM chiusa: prova a riaprirla se disponibile
                        ON_BIOS = false;
                        firmwareDetected = false;
                        // The port list is fetched again on every iteration. A port is reopened
                        // only when the name shown in lblSerialPort is among the names currently
                        // listed, compared without regard to case.
                        for (int i = 0; i < SerialPortList.getPortNames().length; i++) {
                            if (SerialPortList.getPortNames()[i].equalsIgnoreCase(lblSerialPort.getText())) {
                                try {
                                    // Fixed rate of 115200 baud. If opening fails, the local
                                    // version labels are cleared and the port is closed, so the
                                    // next cycle starts clean.
                                    Serial.openConnection(lblSerialPort.getText(), 115200);
                                } catch (Exception ex) {
                                    lblMotorLocal.setText("");
                                    lblDisplayLocal.setText("");
                                    lblBleCoreLocal.setText("");
                                    lblBleAppLocal.setText("");
                                    Serial.closeConnection();
                                }
                                break;
                            }
                        }
                        // Right after opening, the loop restarts before the board is queried, so
                        // at least 100 ms pass before the first request.
                        continue;
                    } else {
                        // COM connessa: verifica la scheda installata
                        DataPacket sp = null;
                        // Resets both receive buffer indexes so that replies from an earlier cycle
                        // cannot be taken as answers to this cycle's requests.
                        Serial.rxIn = 0;
                        Serial.rxOut = 0;
                        // preleva la versione firmware motore
                        try {
                            // Any failure, including a null fwVer reaching contains(), skips the
                            // rest of the cycle without closing the port.
                            fwVer = getFWVersion();
                            if (fwVer.contains("MTI")) {
                                IS_MTI = true;
                            }
                        } catch (Exception e) {
                            // Because of this continue, the later check for fwVer == null only
                            // runs if getFWVersion returned null without throwing.
                            continue;
                        }
                        // preleva il tipo di motore
                        if (!Serial.sendReadVarString("motorType")) {
                            // A failed send is treated as a lost link. Closing the port makes the
                            // next cycle try to reopen it.
                            Serial.closeConnection();
                            continue;
                        }
                        sp = null;
                        // Waits up to 200 ms for a packet of type 22. The reply repeats the
                        // variable name, so the name is stripped before parsing; for example
                        // "motorType 3" becomes 3. A reply that is not a number throws, and the
                        // outer catch ends this cycle.
                        sp = Serial.getSerialResponse((byte) 22, 200L);
                        if (sp != null) {
                            String tmp = new String(sp.data);
                            tmp = tmp.replace("motorType", "").trim().toUpperCase();
                            // If no reply arrives, MOTOR_TYPE keeps its value from the previous
                            // cycle.
                            MOTOR_TYPE = Integer.parseInt(tmp);
                        }
                        // preleva il tipo di display
                        sp = null;
                        if (!Serial.sendReadVarString("PoliniDisplay")) {
                            Serial.closeConnection();
                            continue;
                        }
                        sp = Serial.getSerialResponse((byte) 22, 200L);
                        if (sp != null) {
                            String tmp = new String(sp.data);
                            tmp = tmp.replace("PoliniDisplay", "").trim().toUpperCase();
                            DISPLAY_TYPE = Integer.parseInt(tmp);
                        }
                        // A missing or negative display type is treated as 0, so the later
                        // branches never see -1.
                        if (DISPLAY_TYPE < 0)
                            DISPLAY_TYPE = 0;

                        // durante l'aggiornamento rileva solo firmware e BIOS
                        if (ON_UPDATE) {
                            // During an update only the BIOS state is tracked, so the update flow
                            // can see the board reboot into BIOS and come back out of it.
                            firmwareDetected = fwVer != null;
                            if (firmwareDetected) {
                                ON_BIOS = fwVer.toUpperCase().contains("BIOS");
                            }
                            continue;
                        }

                        boolean isDisplayUpdatable = false;
                        // tipologia batteria collegata
                        int poliniBattery = getPoliniBattery();
                        // display aggiornabile se presente e, con batteria tipo 3, di famiglia 2 o superiore
                        isDisplayUpdatable = DISPLAY_TYPE > 0
                                && (poliniBattery != 3 || DISPLAY_FAMILY >= 2);
                        if (fwVer == null) {
                            // non è stata trovata nessuna versione firmware
                            firmwareDetected = false;
                            lblMotorLocal.setText("");
                            lblDisplayLocal.setText("");
                            lblBleCoreLocal.setText("");
                            lblBleAppLocal.setText("");
                            btnUpload.setEnabled(false);
                            Serial.closeConnection();
                            continue;
                        } else {
                            // è stata trovata una versione firmware
                            boolean enBtn = true;
                            firmwareDetected = true;
                            // ON_UPDATE is always false at this point, because the update case has
                            // already continued, so navigation is always enabled here.
                            if (firmwareDetected && !ON_UPDATE) {
                                setNavigationEnabled(true);
                            } else {
                                setNavigationEnabled(false);
                            }
                            ON_BIOS = fwVer.toUpperCase().contains("BIOS");
                            // la scheda è una EP3, RM o MTI senza BIOS
                            if (fwVer.toUpperCase().startsWith("EP3") || fwVer.toUpperCase().startsWith("RM")
                                    || (fwVer.toUpperCase().startsWith("MTI")
                                    && !fwVer.toUpperCase().contains("BIOS"))) {
                                // controlla la versione del sw del motore
                                String tmp = null;
                                // Keeps the part after the first '-'. For example "EP3-4.65.02"
                                // gives "4.65.02", which cleanVersion turns into 46502. If there
                                // is no '-', indexOf returns -1 and the whole string is kept.
                                tmp = fwVer.substring(fwVer.indexOf("-") + 1);
                                FW_VER_BOARD = Utils.cleanVersion(tmp);
                                lblMotorLocal.setText(tmp);
                                String boardType = "";
                                menuItemRecoveryDisplay.setVisible(isDisplayUpdatable);
                                UPDATE_DISPLAY = isDisplayUpdatable;
                                // verifica la versione della board: 4.xx.yy o 3.xx.yy
                                if (FW_VER_BOARD >= 40000) {// MRC2
                                    boardType = "MRC2_";
                                    if (DISPLAY_TYPE != 1) {
                                        menuOptions.setVisible(true);
                                    }
                                    // upgrade solo con display tipo 0 e versione 46502 o superiore
                                    menuItemUpgrade.setVisible(DISPLAY_TYPE == 0 && FW_VER_BOARD >= 46502);
                                    // downgrade solo con display tipo 2 e versione 46502 o superiore
                                    menuItemDowngrade.setVisible(DISPLAY_TYPE == 2 && FW_VER_BOARD >= 46502);
                                    // This unconditional call overrides the visibility set by the
                                    // line above, so the downgrade item is always shown on MRC2.
                                    menuItemDowngrade.setVisible(true);
                                    menuItemRecoveryBle.setVisible(DISPLAY_TYPE == 1);
                                } else if (FW_VER_BOARD >= 30000) {// versione 3.xx.yy
                                    // Boards with 3.xx firmware are not handled here: an HTML
                                    // explanation is shown and the application then exits.
                                    lblMotorStatus.setIcon(passIcon);
                                    setVisibleDisplay(false);
                                    setVisibleBleCore(false);
                                    setVisibleBleApp(false);
                                    // stile CSS per imitare il font della label
                                    JLabel label = new JLabel();
                                    Font font = label.getFont();
                                    StringBuffer style = new StringBuffer("font-family:" + font.getFamily() + ";");
                                    style.append("font-weight:" + (font.isBold() ? "bold" : "normal") + ";");
                                    style.append("font-size:" + font.getSize() + "pt;");
                                    String message = Loader.messageBundle.getString("loader.update.3XX");
                                    JEditorPane ep = new JEditorPane("text/html",
                                            "<html><body style=\"" + style + "\">" //
                                                    + message.replace("\n", "<br/>") //
                                                    + "</body></html>");
                                    // Handle link events
                                    ep.addHyperlinkListener(new HyperlinkListener() {
                                        @Override
                                        public void hyperlinkUpdate(HyperlinkEvent e) {
                                            if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                                                try {
                                                    // Errors from opening the browser are ignored, so a
                                                    // link that cannot be opened does nothing.
                                                    Desktop.getDesktop().browse(e.getURL().toURI());
                                                } catch (Exception e1) {
                                                }
                                            }
                                        }
                                    });
                                    ep.setEditable(false);
                                    ep.setBackground(label.getBackground());
                                    JOptionPane.showMessageDialog(null, ep);
                                    exitApplication(0);
                                } else {
                                    // MRC1
                                    if (DISPLAY_TYPE != 1) {
                                        menuOptions.setVisible(true);
                                    }
                                    // upgrade solo con display tipo 0 e versione 27700 o superiore
                                    menuItemUpgrade.setVisible(DISPLAY_TYPE == 0 && FW_VER_BOARD >= 27700);
                                    // downgrade solo con display tipo 2 e versione 27700 o superiore
                                    menuItemDowngrade.setVisible(DISPLAY_TYPE == 2 && FW_VER_BOARD >= 27700);
                                    // As on MRC2, this overrides the conditional visibility just
                                    // set.
                                    menuItemDowngrade.setVisible(true);
                                    menuItemRecoveryDisplay.setVisible(isDisplayUpdatable);
                                    UPDATE_DISPLAY = isDisplayUpdatable;

                                    if (!isMTI()) {
                                        menuItemRecoveryBle.setVisible(false);
                                    }
                                    boardType = "MRC1_";
                                }

                                // abilita lo switch batteria quando consentito
                                if (poliniBattery == 1 //
                                        && canSwitchFromUartToCAN(lblMotorLocal.getText()) //
                                        && DISPLAY_FAMILY != -1 //
                                        && (DISPLAY_FAMILY != 1 //
                                        || (DISPLAY_TYPE != 1 && DISPLAY_TYPE != 2) //
                                        || (Utils.cleanVersion(lblDisplayLocal.getText()) >= Utils
                                        .cleanVersion(lblDisplayOnline.getText())))) {
                                    menuOptions.setVisible(true);
                                    menuItemSwitchBattery.setVisible(true);
                                } else {
                                    menuItemSwitchBattery.setVisible(false);
                                }
                                // display tipo 1 o 2 con versione tra 1.00.00 e 1.01.41: niente switch batteria
                                if (Utils.cleanVersion(lblDisplayLocal.getText()) < 10142 //
                                        && Utils.cleanVersion(lblDisplayLocal.getText()) >= 10000 //
                                        && (DISPLAY_TYPE == 1 || DISPLAY_TYPE == 2)) {
                                    menuItemSwitchBattery.setVisible(false);
                                }
                                // display tipo 0 e batteria tipo 1: switch batteria sempre disponibile
                                if (DISPLAY_TYPE == 0 && poliniBattery == 1) {
                                    menuOptions.setVisible(true);
                                    menuItemSwitchBattery.setVisible(true);
                                }

                                // preleva la versione del motore hex del server
                                String url;
                                if (isMTI()) {
                                    url = "/bin/" + Loader.folder + "/MTI/Mot/config.properties";
                                } else {
                                    // The server path depends on board generation and display
                                    // type, for example /bin/<folder>/MRC2_1/config.properties.
                                    // MTI boards use one shared path.
                                    url = "/bin/" + Loader.folder + "/" + boardType + DISPLAY_TYPE + "/config.properties";
                                }
                                String ver = Utils.getMotorVersion(url, Loader.offline);
                                if (ver != null) {
                                    ver = ver.replace("MTI-", "");
                                    lblMotorOnline.setText(ver);
                                } else {
                                    lblMotorOnline.setText("N/A");
                                }
                                // If "N/A" does not parse, the value is presumably negative, so
                                // any board version would compare as up to date with the online
                                // one.
                                int FW_VER_LOADER = Utils.cleanVersion(lblMotorOnline.getText());

                                // display presente: verifica le versioni di display e BLE
                                if (DISPLAY_TYPE >= 1) {
                                    if (!SKIP_CHECK_VERSION) {
                                        DISPLAY_FAMILY = getDisplayFamily();

                                        // batteria tipo 3 con display di famiglia precedente alla 2: usa la versione online
                                        if (poliniBattery == 3//
                                                && DISPLAY_FAMILY < 2) {
                                            lblDisplayLocal.setText(lblDisplayOnline.getText());
                                            lblDisplayStatus.setIcon(passIcon);
                                        } else {
                                            try {
                                                tmp = getSerialDisplayVersion();
                                                if (tmp.equals("")) {
                                                    // An empty or failed read is shown as the lowest
                                                    // version, 1.00.00, so any available release looks
                                                    // newer.
                                                    lblDisplayLocal.setText("1.00.00");
                                                } else {
                                                    lblDisplayLocal.setText(tmp);
                                                }
                                            } catch (Exception e) {
                                                lblDisplayLocal.setText("1.00.00");
                                            }
                                        }

                                        if (!lblDisplayLocal.getText().equals("")) {
                                            sp = null;
                                        }

                                        // nome del file con la versione del display
                                        String displayFilename = "display.txt";
                                        // Display families 2 and up use their own version file,
                                        // displayV<n>.txt, and type 2 displays on 2.xx or 5.xx
                                        // override that choice below.
                                        if (DISPLAY_FAMILY >= 2) {
                                            displayFilename = "displayV" + DISPLAY_FAMILY + ".txt";
                                        }

                                        // display tipo 2 con versione 2.xx o 5.xx: file di versione dedicato
                                        int displayVersionNumber = Utils.cleanVersion(lblDisplayLocal.getText());
                                        if (DISPLAY_TYPE == 2 //
                                                && displayVersionNumber >= 20000
                                                && displayVersionNumber < 30000) {
                                            displayFilename = "displayV3.txt";
                                        } else if (DISPLAY_TYPE == 2 //
                                                && displayVersionNumber >= 50000
                                                && displayVersionNumber < 60000) {
                                            displayFilename = "displayV7.txt";
                                        }

                                        // versione display non valida: mostra 1.00.00
                                        int currVerDisplay = Utils.cleanVersion(lblDisplayLocal.getText());
                                        // currVerDisplay keeps the negative value, so the update
                                        // comparison below still uses it even though the label is
                                        // reset.
                                        if (currVerDisplay < 0)
                                            lblDisplayLocal.setText("1.00.00");

                                        int lastVerDisplay = Utils.cleanVersion(getDisplayVersion(displayFilename));
                                        // UPDATE MOTOR
                                        if (FW_VER_BOARD >= FW_VER_LOADER) {
                                            lblMotorStatus.setIcon(passIcon);
                                            UPDATE_MOTOR = false;
                                        } else {
                                            lblMotorStatus.setIcon(uploadIcon);
                                            UPDATE_MOTOR = true;
                                        }
                                        // UPDATE DISPLAY
                                        // se la versione è minore dell'ultima disponibile allora update
                                        if (DISPLAY_FAMILY == -1) {
                                            lblDisplayStatus.setIcon(failIcon);
                                            lblDisplayOnline.setText("-----");
                                            UPDATE_DISPLAY = false;
                                        } else if (currVerDisplay >= lastVerDisplay) {
                                            // nulla da fare
                                            lblDisplayStatus.setIcon(passIcon);
                                            UPDATE_DISPLAY = false;
                                        } else {
                                            lblDisplayStatus.setIcon(uploadIcon);
                                            UPDATE_DISPLAY = true;
                                        }
                                        if (DISPLAY_TYPE == 1) {
                                            int bt = getCdBtEnabled();
                                            // bluetooth disabilitato: lo abilita e riprova al ciclo successivo
                                            if (bt == 0) {
                                                sp = null;
                                                if (!Serial.sendWriteVarString("cd.btEnabled", "1")) {
                                                    Serial.closeConnection();
                                                    continue;
                                                }

                                                // Waits up to 200 ms for a packet of type 2 as
                                                // acknowledgement. If none comes, minimum
                                                // placeholder versions are shown.
                                                sp = Serial.getSerialResponse((byte) 2, 200L);
                                                if (sp == null) {
                                                    lblBleAppLocal.setText("1.00.00");
                                                    lblBleCoreLocal.setText("1.00.00.00");
                                                }
                                                continue;
                                            }

                                            // CORE
                                            tmp = getBtVersion();
                                            if (tmp.equals("")) {
                                                lblBleCoreLocal.setText("1.00.00.00");
                                            } else {
                                                lblBleCoreLocal.setText(tmp);
                                            }
                                            // APP
                                            tmp = getBtFwVersion();
                                            if (tmp.equals("")) {
                                                lblBleAppLocal.setText("1.00.00");
                                            } else {
                                                lblBleAppLocal.setText(tmp);
                                            }

                                            int currVerBleCore = Utils.cleanVersion(lblBleCoreLocal.getText());
                                            // As with the display, the negative current value is
                                            // kept for the comparisons below.
                                            if (currVerBleCore < 0)
                                                lblBleCoreLocal.setText("1.00.00.00");
                                            int lastVerBleCore = Utils.cleanVersion(getBleCoreVersion());

                                            int currVerBleApp = Utils.cleanVersion(lblBleAppLocal.getText());
                                            if (currVerBleApp < 0)
                                                lblBleAppLocal.setText("1.00.00");
                                            int lastVerBleApp = Utils.cleanVersion(getBleAppVersion());

                                            // core
                                            if (currVerBleCore >= lastVerBleCore) {
                                                lblBleCoreStatus.setIcon(passIcon);
                                                UPDATE_BLE_CORE = false;
                                                // app
                                                if (currVerBleApp >= lastVerBleApp) {
                                                    lblBleAppStatus.setIcon(passIcon);
                                                    UPDATE_BLE_APP = false;
                                                } else {
                                                    lblBleAppStatus.setIcon(uploadIcon);
                                                    UPDATE_BLE_APP = true;
                                                }
                                            } else {
                                                lblBleCoreStatus.setIcon(uploadIcon);
                                                lblBleAppStatus.setIcon(uploadIcon);
                                                UPDATE_BLE_CORE = true;
                                                UPDATE_BLE_APP = true;
                                            }
                                            // su MTI il core BLE non si aggiorna
                                            boolean isMTI = isMTI();
                                            // On MTI the core is never updated, and the app flag
                                            // is recalculated from the app version alone.
                                            if (isMTI) {
                                                UPDATE_BLE_CORE = false;
                                            }
                                            // app
                                            if (isMTI && currVerBleApp >= lastVerBleApp) {
                                                lblBleAppStatus.setIcon(passIcon);
                                                UPDATE_BLE_APP = false;
                                            } else if (isMTI && currVerBleApp < lastVerBleApp) {
                                                lblBleAppStatus.setIcon(uploadIcon);
                                                UPDATE_BLE_APP = true;
                                            }
                                            // configura versione dei vari steps in base al display
                                            configureSteps();
                                        } else {
                                            menuItemRecoveryBle.setVisible(false);
                                            setVisibleBleCore(false);
                                            setVisibleBleApp(false);
                                            UPDATE_BLE_CORE = false;
                                            UPDATE_BLE_APP = false;
                                        }
                                        // tutto aggiornato: avvisa una sola volta
                                        if (!UPDATE_MOTOR && !UPDATE_DISPLAY && !UPDATE_BLE_CORE && !UPDATE_BLE_APP
                                                && !isAlreadyUpdateShowed) {
                                            isAlreadyUpdateShowed = true;
                                            JOptionPane.showMessageDialog(null, Loader.getMsgAlreadyUpdated(), "Info",
                                                    JOptionPane.INFORMATION_MESSAGE);
                                        }
                                    }
                                } else {
                                    menuItemRecoveryDisplay.setVisible(false);
                                    // nessun display: si verifica solo il motore
                                    if (!ON_UPDATE) {
                                        if (FW_VER_BOARD >= FW_VER_LOADER) {
                                            // Without a display, an up-to-date board on type 0
                                            // disables upload, and on type 2 or higher the
                                            // application exits after the notice.
                                            if (DISPLAY_TYPE >= 2 || DISPLAY_TYPE == 0) {
                                                lblMotorStatus.setIcon(passIcon);
                                                UPDATE_MOTOR = false;
                                                setVisibleDisplay(false);
                                                setVisibleBleCore(false);
                                                setVisibleBleApp(false);
                                                enBtn = false;

                                                // all is already declared as updated: exit
                                                if (DISPLAY_TYPE >= 2) {
                                                    JOptionPane.showMessageDialog(null,
                                                            Loader.getMsgAlreadyUpdated(), "Info",
                                                            JOptionPane.INFORMATION_MESSAGE);
                                                    exitApplication(0);
                                                }
                                            }
                                        } else {
                                            lblMotorStatus.setIcon(uploadIcon);
                                            UPDATE_MOTOR = true;
                                        }
                                    }

                                    UPDATE_DISPLAY = false;
                                    UPDATE_BLE_CORE = false;
                                    UPDATE_BLE_APP = false;

                                    setVisibleDisplay(false);
                                    setVisibleBleCore(false);
                                    setVisibleBleApp(false);
                                }
                            } else {
                                // scheda in BIOS
                                if (fwVer.toUpperCase().contains("BIOS")) {
                                    // The BIOS board name is the text before the first '-'. If
                                    // there is no '-', substring(0, -1) throws and the cycle is
                                    // abandoned.
                                    String tmp = fwVer.substring(0, fwVer.indexOf("-"));
                                    BIOS_BOARD = tmp;
                                    lblMotorLocal.setText(fwVer);
                                    if (!SKIP_CHECK_VERSION) {
                                        menuItemRecoveryDisplay.setVisible(false);
                                        menuItemRecoveryBle.setVisible(false);
                                    }
                                    enBtn = false;
                                    // In BIOS there is nothing to compare, so all update flags are
                                    // cleared and the upload button stays disabled.
                                    if (!ON_UPDATE) {
                                        UPDATE_MOTOR = false;
                                        UPDATE_DISPLAY = false;
                                        UPDATE_BLE_CORE = false;
                                        UPDATE_BLE_APP = false;
                                        if (first) {
                                            JOptionPane.showMessageDialog(null,
                                                    Loader.messageBundle.getString("loader.update.turn_on_bike"),
                                                    "Warning", JOptionPane.WARNING_MESSAGE);
                                        }
                                    }
                                    first = false;
                                }
                            }
                            menuItemRecoveryDisplay.setEnabled(true); // a questo punto puoi sempre fare il recovery
                            btnUpload.setEnabled(enBtn);
                        }
                    }
                } catch (Exception e) {
                    // Any unexpected error ends only the current cycle; the loop continues on the
                    // next tick.
                    e.printStackTrace();
                }
                if (cicleCounter >= 2) {
                    cicleCounter = 0;
                }
                cicleCounter++;
            }
        }
    }
}
