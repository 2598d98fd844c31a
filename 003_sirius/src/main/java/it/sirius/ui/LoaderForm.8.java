package it.sirius.ui;

import it.sirius.Loader;
import it.sirius.console.DataPacket;
import it.sirius.console.Serial;
import it.sirius.console.TimeoutTimer;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import jssc.SerialPortList;

public class LoaderForm extends JFrame implements ActionListener {

    private static final Logger log = Logger.getLogger(LoaderForm.class.getName());

    private boolean ON_UPDATE = false;
    private boolean ON_RECOVERY = false;

    private boolean UPDATE_MOTOR = true;
    private boolean UPDATE_DISPLAY = true;
    private boolean UPDATE_BLE_CORE = true;
    private boolean UPDATE_BLE_APP = true;

    private boolean UPDATE_RECOVERY_MOTOR = false;
    private boolean UPDATE_RECOVERY_DISPLAY = false;
    private boolean UPDATE_RECOVERY_BLE = false;

    /**
     * Declared volatile because it is read here on the event thread and may be written from
     * another thread.
     */
    public static volatile boolean ON_BIOS = false;
    /**
     * -1 means no display family has been chosen yet. The upgrade option sets it to 3, the
     * downgrade option to 0, and the recovery dialog supplies its own value.
     */
    public static int DISPLAY_FAMILY = -1;

    private JLabel lblSerialPort;
    private JButton scanButton;

    private JLabel lblDisplayLocal;
    private JLabel lblDisplayOnline;
    private JLabel lblDisplayStatus;

    private JButton btnUpload;
    private final ImageIcon uploadIcon;

    private JMenuBar menuBar;
    private JMenu menuOptions;
    private JCheckBoxMenuItem menuItemUpgrade;
    private JCheckBoxMenuItem menuItemDowngrade;
    private JCheckBoxMenuItem menuItemSwitchBattery;
    private JCheckBoxMenuItem menuItemRecoveryMotor;
    private JCheckBoxMenuItem menuItemRecoveryDisplay;
    private JCheckBoxMenuItem menuItemRecoveryBle;

    /**
     * Builds the Recovery menu. Its three items exclude each other: starting one recovery unchecks
     * and disables the other two and hides Upload until the recovery ends.
     */
    private void createMenuRecovery(JFrame parent) {
        JMenu menu = new JMenu("Recovery");
        menu.setFont(new Font("Tahoma", 0, 11));
        menuItemRecoveryDisplay = new JCheckBoxMenuItem(Loader.messageBundle.getString("loader.menu.options.recovery.display"));
        menuItemRecoveryDisplay.setFont(new Font("Tahoma", 0, 11));
        menuItemRecoveryDisplay.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                if (menuItemRecoveryDisplay.isSelected()) {
                    // ON_UPDATE is set before configureSteps, so the step layout reflects an
                    // update in progress while the dialog is open.
                    ON_UPDATE = true;
                    configureSteps();

                    DisplayRecoveryForm d = new DisplayRecoveryForm(parent);
                    // The display family chosen in the dialog is stored in DISPLAY_FAMILY before
                    // the update starts, so UpdateManager sees it.
                    if (d.getModalResult()) {
                        DISPLAY_FAMILY = d.getDisplayType();
                        UPDATE_RECOVERY_DISPLAY = true;

                        menuItemRecoveryMotor.setSelected(false);
                        menuItemRecoveryBle.setSelected(false);

                        configureSteps();
                        btnUpload.setVisible(false);

                        menuItemRecoveryMotor.setEnabled(false);
                        menuItemRecoveryBle.setEnabled(false);

                        new UpdateManager().execute();
                    } else {
                        ON_UPDATE = false;

                        UPDATE_RECOVERY_MOTOR = false;
                        UPDATE_RECOVERY_DISPLAY = false;
                        UPDATE_RECOVERY_BLE = false;

                        menuItemRecoveryMotor.setSelected(false);
                        menuItemRecoveryDisplay.setSelected(false);
                        menuItemRecoveryBle.setSelected(false);

                        configureSteps();
                        btnUpload.setVisible(true);
                    }
                } else {
                    ON_UPDATE = false;

                    UPDATE_RECOVERY_MOTOR = false;
                    UPDATE_RECOVERY_DISPLAY = false;
                    UPDATE_RECOVERY_BLE = false;

                    menuItemRecoveryMotor.setSelected(false);
                    menuItemRecoveryDisplay.setSelected(false);
                    menuItemRecoveryBle.setSelected(false);

                    configureSteps();
                    btnUpload.setVisible(true);
                }
            }
        });
        menu.add(menuItemRecoveryDisplay);

        menuItemRecoveryMotor = new JCheckBoxMenuItem(Loader.messageBundle.getString("loader.menu.options.recovery.motor"));
        menuItemRecoveryMotor.setFont(new Font("Tahoma", 0, 11));
        menuItemRecoveryMotor.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                if (menuItemRecoveryMotor.isSelected()) {
                    // Motor recovery needs the board to be in BIOS mode. Otherwise the item is
                    // unchecked again and no update state is changed.
                    if (!ON_BIOS) {
                        menuItemRecoveryMotor.setSelected(false);
                        JOptionPane.showMessageDialog(null
                                , Loader.messageBundle.getString("loader.update.recovery_bios")
                                , "Info"
                                , JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    ON_UPDATE = true;
                    configureSteps();
                    // The user must confirm the warning before anything is written. Any answer
                    // other than Yes undoes the selection.
                    int input = JOptionPane.showConfirmDialog(null
                            , Loader.messageBundle.getString("loader.recovery.warning_check.motor")
                            + "\n\n"
                            + Loader.messageBundle.getString("loader.recovery.warning")
                            , "Update status"
                            , JOptionPane.YES_NO_OPTION
                            , JOptionPane.INFORMATION_MESSAGE);

                    if (input == JOptionPane.YES_OPTION) {
                        menuItemRecoveryDisplay.setSelected(false);
                        menuItemRecoveryBle.setSelected(false);
                        configureSteps();
                        btnUpload.setVisible(false);

                        menuItemRecoveryDisplay.setEnabled(false);
                        menuItemRecoveryBle.setEnabled(false);

                        new UpdateManager().execute();
                    } else {
                        ON_UPDATE = false;

                        UPDATE_RECOVERY_MOTOR = false;

                        menuItemRecoveryMotor.setSelected(false);
                        menuItemRecoveryDisplay.setSelected(false);
                        menuItemRecoveryBle.setSelected(false);

                        configureSteps();
                    }
                } else {
                    ON_UPDATE = false;

                    UPDATE_RECOVERY_MOTOR = false;
                    UPDATE_RECOVERY_DISPLAY = false;
                    UPDATE_RECOVERY_BLE = false;

                    menuItemRecoveryMotor.setSelected(false);
                    menuItemRecoveryDisplay.setSelected(false);
                    menuItemRecoveryBle.setSelected(false);

                    configureSteps();
                    btnUpload.setVisible(true);
                }

            }
        });
        menu.add(menuItemRecoveryMotor);

        menuItemRecoveryBle = new JCheckBoxMenuItem(Loader.messageBundle.getString("loader.menu.options.recovery.ble"));
        menuItemRecoveryBle.setFont(new Font("Tahoma", 0, 11));
        menuItemRecoveryBle.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                if (menuItemRecoveryBle.isSelected()) {
                    ON_UPDATE = true;
                    configureSteps();
                    int input = JOptionPane.showConfirmDialog(null
                            , Loader.messageBundle.getString("loader.recovery.warning_check.ble")
                            + "\n\n"
                            + Loader.messageBundle.getString("loader.recovery.warning")
                            , "Update status"
                            , JOptionPane.YES_NO_OPTION
                            , JOptionPane.INFORMATION_MESSAGE);

                    if (input == JOptionPane.YES_OPTION) {

                        // Only the BLE recovery flag is set, so UpdateManager runs just that step.
                        UPDATE_RECOVERY_BLE = true;

                        menuItemRecoveryMotor.setSelected(false);
                        menuItemRecoveryDisplay.setSelected(false);

                        btnUpload.setVisible(false);

                        menuItemRecoveryDisplay.setEnabled(false);
                        menuItemRecoveryMotor.setEnabled(false);

                        new UpdateManager().execute();
                    } else {
                        ON_UPDATE = false;

                        UPDATE_RECOVERY_MOTOR = false;
                        UPDATE_RECOVERY_DISPLAY = false;
                        UPDATE_RECOVERY_BLE = false;

                        menuItemRecoveryMotor.setSelected(false);
                        menuItemRecoveryDisplay.setSelected(false);
                        menuItemRecoveryBle.setSelected(false);

                        configureSteps();
                        btnUpload.setVisible(true);
                    }
                } else {
                    ON_UPDATE = false;

                    UPDATE_RECOVERY_MOTOR = false;
                    UPDATE_RECOVERY_DISPLAY = false;
                    UPDATE_RECOVERY_BLE = false;

                    menuItemRecoveryMotor.setSelected(false);
                    menuItemRecoveryDisplay.setSelected(false);
                    menuItemRecoveryBle.setSelected(false);

                    configureSteps();
                    btnUpload.setVisible(true);
                }
            }
        });
        menu.add(menuItemRecoveryBle);
        menuBar.add(menu);
    }

    private void createMenuOptions() {
        menuOptions = new JMenu(Loader.messageBundle.getString("loader.menu.options"));
        menuOptions.setFont(new Font("Tahoma", 0, 11));

        menuItemUpgrade = new JCheckBoxMenuItem(Loader.messageBundle.getString("loader.menu.options.upgrade.display"));
        menuItemUpgrade.setFont(new Font("Tahoma", 0, 11));
        menuItemUpgrade.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                if (menuItemUpgrade.isSelected()) {
                    int input = JOptionPane.showConfirmDialog(null
                            , (Loader.messageBundle.getString("loader.menu.options.upgrade.display")) + "?"
                            , "Update status"
                            , JOptionPane.YES_NO_OPTION
                            , JOptionPane.INFORMATION_MESSAGE);

                    // YES_OPTION and OK_OPTION share the same value in JOptionPane, so this test
                    // accepts the Yes button.
                    if (input == JOptionPane.OK_OPTION) {
                        stopPinger();

                        // A write of "2" to this variable comes before switching to display family
                        // 3. If the write fails, nothing changes and the menu item stays checked.
                        if (Serial.sendWriteVarString("PoliniDisplay", "2")) {
                            try {
                                // Gives the board time to apply the variable before the display
                                // version is read back over serial.
                                Thread.sleep(1000);

                                DISPLAY_FAMILY = 3;

                                setVisibleDisplay(true);
                                lblDisplayOnline.setText(getDisplayVersion("displayV3.txt"));
                                lblDisplayStatus.setIcon(uploadIcon);

                                setVisibleMotor(false);
                                setVisibleBleCore(false);
                                setVisibleBleApp(false);

                                String displayVersion = "";
                                // If the version read fails, "---" is shown so the update can
                                // still go ahead.
                                try {
                                    displayVersion = getSerialDisplayVersion();
                                } catch (Exception e) {
                                    displayVersion = "---";
                                }
                                lblDisplayLocal.setText(displayVersion);

                                // Only the display step is enabled, so UpdateManager touches the
                                // display and skips the motor and both BLE parts.
                                ON_RECOVERY = false;
                                UPDATE_MOTOR = false;
                                UPDATE_DISPLAY = true;
                                UPDATE_BLE_CORE = false;
                                UPDATE_BLE_APP = false;

                                new UpdateManager().execute();
                            } catch (Exception e) { }
                        }
                    } else {
                        menuItemUpgrade.setSelected(false);
                    }
                }
            }
        });

        menuItemDowngrade = new JCheckBoxMenuItem(Loader.messageBundle.getString("loader.menu.options.downgrade.display"));
        menuItemDowngrade.setFont(new Font("Tahoma", 0, 11));
        menuItemDowngrade.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (menuItemDowngrade.isSelected()) {
                    int input = JOptionPane.showConfirmDialog(null
                            , (Loader.messageBundle.getString("loader.menu.options.downgrade.display")) + "?"
                            , "Update status"
                            , JOptionPane.YES_NO_OPTION
                            , JOptionPane.INFORMATION_MESSAGE);

                    if (input == JOptionPane.OK_OPTION) {
                        stopPinger();

                        // A write of "0" sets display family 0. The success dialog is shown
                        // whenever the write returned true, even if a later step threw.
                        if (Serial.sendWriteVarString("PoliniDisplay", "0")) {
                            try {
                                Thread.sleep(500);

                                DISPLAY_FAMILY = 0;

                                setVisibleDisplay(false);
                                lblDisplayOnline.setText("");
                                lblDisplayStatus.setIcon(null);

                                setVisibleMotor(true);
                                setVisibleBleCore(false);
                                setVisibleBleApp(false);

                                ON_RECOVERY = false;
                                UPDATE_MOTOR = false;
                                UPDATE_DISPLAY = false;
                                UPDATE_BLE_CORE = false;
                                UPDATE_BLE_APP = false;
                            } catch (Exception e1) { }
                            JOptionPane.showMessageDialog(null, Loader.getMsgUpdateSuccess(), "Warning", JOptionPane.INFORMATION_MESSAGE);
                        }
                        // The pinger restarts whether or not the write succeeded, because it was
                        // stopped above in both cases.
                        startPinger();
                    } else {
                        menuItemDowngrade.setSelected(false);
                    }
                }
            }
        });

        menuItemSwitchBattery = new JCheckBoxMenuItem(Loader.messageBundle.getString("loader.menu.options.switch.battery"));
        menuItemSwitchBattery.setFont(new Font("Tahoma", 0, 11));
        menuItemSwitchBattery.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only Yes sends the command. No, Cancel and closing the dialog all do nothing.
                int c = JOptionPane.showConfirmDialog(null
                        , Loader.messageBundle.getString("loader.menu.options.switch.battery.warning")
                        , Loader.messageBundle.getString("loader.menu.options.switch.battery")
                        , JOptionPane.YES_NO_CANCEL_OPTION
                        , JOptionPane.WARNING_MESSAGE);
                switch (c) {
                    case JOptionPane.YES_OPTION:
                        if (!Serial.sendWriteVarString("PoliniBattery","3"))
                            JOptionPane.showMessageDialog(null
                                    , Loader.messageBundle.getString("loader.menu.options.switch.battery.failure")
                            );
                        else{
                            JOptionPane.showMessageDialog(null
                                    , Loader.messageBundle.getString("loader.menu.options.switch.battery.success")
                            );
                        }
                        break;
                    default:
                }
            }
        });

        // This item is hidden, so it can only be reached by making it visible elsewhere. The whole
        // Options menu also starts hidden.
        menuItemSwitchBattery.setVisible(false);

        menuOptions.add( menuItemUpgrade );
        menuOptions.add( menuItemDowngrade );
        menuOptions.add( menuItemSwitchBattery );

        menuBar.add( menuOptions );
        menuOptions.setVisible(false);
    }

    private void createMenuHelp() {
        JMenu menu = new JMenu(Loader.messageBundle.getString("loader.menu.help"));
        menu.setFont(new Font("Tahoma", 0, 11));

        JMenuItem menuItemHelpEp3 = new JMenuItem(Loader.messageBundle.getString("loader.menu.help.online") + " EP3... ");
        menuItemHelpEp3.setFont(new Font("Tahoma", 0, 11));
        menuItemHelpEp3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent event) {
                // Any failure to open the browser, such as an unsupported Desktop, is ignored and
                // the menu just does nothing.
                try {
                    URI uri = new URI("https://www.ebike-maker.example/e-p3/");
                    Desktop.getDesktop().browse(uri);
                } catch (Exception e) {
                }
            }
        });

        menu.add( menuItemHelpEp3 );
        menuBar.add( menu );

        JMenuItem menuItemHelpEp3Plus = new JMenuItem(Loader.messageBundle.getString("loader.menu.help.online") + " EP3+..." );
        menuItemHelpEp3Plus.setFont(new Font("Tahoma", 0, 11));
        menuItemHelpEp3Plus.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                try {
                    URI uri = new URI("https://www.ebike-maker.example/e-p3-5/");
                    Desktop.getDesktop().browse(uri);
                } catch (Exception e) {
                }
            }
        });
        menu.add( menuItemHelpEp3Plus );
        menuBar.add( menu );
    }

    /**
     * Set when the user picks a port by hand. While it is true, scanSerialPorts does nothing.
     */
    private boolean manualPortSet = false;
    /**
     * Holds ports that failed a probe, so they are skipped for the rest of the scan.
     */
    private Set<String> blacklistedPorts = new HashSet<>();

    private void scanSerialPorts() {
        log.info("start scanSerialPorts...");
        // A port chosen by hand takes priority, so automatic scanning never overwrites it.
        if (manualPortSet) {
            log.info("Porta impostata manualmente, scansione saltata.");
            return;
        }
        try {
            // The label is cleared and Upload disabled before probing, so a failed scan leaves no
            // stale port that could be uploaded to.
            lblSerialPort.setText("");
            btnUpload.setEnabled(false);
            log.info("send stop pinger.");
            // The pinger holds the serial link. It has to stop, and the connection has to close,
            // before other ports can be opened for probing.
            stopPinger();
            log.info("close serial connection.");
            Serial.closeConnection();
            String[] ports = SerialPortList.getPortNames();
            log.info("serial ports found: " + Arrays.toString(ports));
            // When no ports exist, the scan button is re-enabled so the user can retry after
            // plugging in the cable.
            if (ports == null || ports.length == 0) {
                JOptionPane.showMessageDialog(LoaderForm.this, Loader.messageBundle.getString("loader.no_serial"), "Warning", JOptionPane.WARNING_MESSAGE);
                scanButton.setEnabled(true);
                return;
            }

            // Pulisci la blacklist prima di una nuova scansione
            blacklistedPorts.clear();

            // Validate currently assigned port still exists
            String currentPort = lblSerialPort.getText();
            if (currentPort != null && !currentPort.isEmpty()) {
                boolean portExists = false;
                for (String p : ports) {
                    if (p.equals(currentPort)) { portExists = true; break; }
                }
                // If the port shown in the label has disappeared, the scan stops after the warning
                // and does not probe the remaining ports.
                if (!portExists) {
                    lblSerialPort.setText("");
                    JOptionPane.showMessageDialog(LoaderForm.this,
                            "La porta " + currentPort + " non \u00e8 pi\u00f9 disponibile. Ricollegare il cavo e riprovare.",
                            "Warning", JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }

            boolean found = false;

            // Each candidate port is opened, asked for "HWVer" and closed again before the next
            // one, so at most one connection is open at a time. The first port whose reply holds
            // "MRC" or "MTI" is kept.
            for (String port : ports) {
                // Salta porte già note come non-valide
                if (blacklistedPorts.contains(port)) {
                    log.info("skipping blacklisted port: " + port);
                    continue;
                }

                log.info("check board at serial port: " + port);
                try {
                    // The shared timeout counter is reset before and after each probe, so a
                    // timeout left over from a previous port does not cut this one short.
                    TimeoutTimer.timeout = 0;
                    Serial.openConnection(port, 115200);

                    log.info("send hwver var request: " + port);
                    Serial.sendReadVarString("HWVer");
                    // Waits up to 2000 for a reply of type 22. A null result means the port did
                    // not answer and it is added to blacklistedPorts.
                    DataPacket sp = Serial.getSerialResponse((byte) 22, 2000);
                    log.info("close serial connection (2)");
                    Serial.closeConnection();
                    TimeoutTimer.timeout = 0;

                    if (sp != null) {
                        log.info("response: " + sp.data);
                        // The reply is upper-cased before matching, so "mrc" and "MRC" are treated
                        // the same.
                        String data = new String(sp.data).toUpperCase();
                        log.info("response string (toUpperCase): " + data);

                        if (data.contains("MRC") || data.contains("MTI")) {
                            found = true;
                            lblSerialPort.setText(port);
                            log.info("serial port board found!");
                            break;
                        } else {
                            // Porta risponde ma senza dati validi: aggiungila alla blacklist
                            blacklistedPorts.add(port);
                            log.info("invalid response from " + port + ", blacklisted");
                        }
                    } else {
                        // Porta non risponde: aggiungila alla blacklist
                        blacklistedPorts.add(port);
                        log.info("no response from " + port + ", blacklisted");
                    }
                } catch (Exception e) {
                    // Errore sulla porta: aggiungila alla blacklist
                    blacklistedPorts.add(port);
                    log.warning("exception on port " + port + ": " + e.getMessage());
                    try{
                        Serial.closeConnection();
                    }catch(Exception ignored){ }
                    continue;
                } finally {
                    // Runs after the break and after continue too, so the port is always closed
                    // before leaving the loop, even if the probe threw.
                    try{
                        Serial.closeConnection();
                    }catch(Exception ignored){ }
                }
            }

            // When no board is found, the pinger is not restarted, because there is no port to
            // ping.
            if (!found) {
                JOptionPane.showMessageDialog(LoaderForm.this, Loader.messageBundle.getString("loader.no_ebike"), "Warning", JOptionPane.WARNING_MESSAGE);
                return;
            }

            // wait before starting the pinger on the found port
            Thread.sleep(3000);
            startPinger();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
