/*
 * Drives firmware updates for four parts of a bike system over one serial link: the motor board,
 * the display, and the BLE module's core and its application. A background pinger polls the port,
 * reads firmware variables from the device, compares them with version files under /bin/<folder>,
 * and fills a grid of local version, bundled version and status icon per part, setting the
 * UPDATE_* flags. UpdateManager, started by the upload button or a recovery or option menu item,
 * runs the chosen parts in a fixed order: display, motor, BLE core, BLE app. For each part it
 * starts that part's worker and polls the matching UPDATE_FINISHED_* flag and
 * UPDATE_FINISHED_WITH_ERROR. Pinger and workers share the port, so every update first stops the
 * pinger through ENABLE_PING and restarts it when it ends or fails. Static fields such as ON_BIOS,
 * fwVer, DISPLAY_TYPE and firmwareDetected carry device state between these threads.
 */
package it.sirius.ui.panels;

import it.sirius.Loader;
import it.sirius.console.Commands;
import it.sirius.console.DataPacket;
import it.sirius.console.Serial;
import it.sirius.db.Value;
import it.sirius.db.ValuesList;
import it.sirius.hardware.CheckSumException;
import it.sirius.hardware.Header;
import it.sirius.hardware.MicroDescriptor;
import it.sirius.hardware.MicroLoader;
import it.sirius.hardware.MotorUpdater;
import it.sirius.hardware.frames.DisplayPacket;
import it.sirius.ui.ChangeLogForm;
import it.sirius.ui.MainForm;
import it.sirius.ui.panels.interfaces.PanelInterface;
import it.sirius.utils.Utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicProgressBarUI;

import jssc.SerialPort;
import jssc.SerialPortList;

/**
 * One page of a multi-panel flow: navigation happens only by firing a property change named PANEL,
 * with PANEL_UPDATE as old value and the target panel name as new value.
 */
public class UpdatePanel extends PanelInterface {

    private static final long serialVersionUID = 1389393149747208213L;

    /**
     * File name opened on the BLE module by the app updater's at+fow command; every hex piece of
     * the image is then written into it.
     */
    private static final String BLE_FILENAME = "$autorun$";

    /**
     * Volatile because the pinger thread reads it on every pass while other threads clear it;
     * setting it false makes the running pinger return at its next check, which is how stopPinger
     * frees the serial link.
     */
    public static volatile boolean ENABLE_PING = true;

    /**
     * True once the pinger sees a firmware string containing BIOS; the motor update waits for it
     * after a reboot, and motor recovery refuses to start while it is false.
     */
    private static boolean ON_BIOS = false;

    /**
     * While true, the pinger only refreshes firmwareDetected and ON_BIOS and skips all grid and
     * version work, so labels and flags set for a running update are not overwritten.
     */
    private boolean ON_UPDATE = false;

    /**
     * Set by UpdateManager when a recovery item is selected; it makes the RECOVERY label blink
     * during the waits and sends the user back to the connect panel at the end.
     */
    private boolean ON_RECOVERY = false;

    /**
     * Odometer read before the reboot into the bios, only for board versions strictly between
     * 25500 and 27700; the parameter writer writes it back after the parameter table and then
     * clears it.
     */
    private Value odometer = null;

    /**
     * Read from the display variable by the pinger and the update methods; -1 until the first
     * read, and the pinger raises any negative value to 0, so paths built by the pinger never
     * contain -1.
     */
    public static int DISPLAY_TYPE = -1;

    /**
     * Part of the parameter file name parameters<MOTOR_TYPE><DISPLAY_TYPE>.bin; with MOTOR_TYPE 0
     * and DISPLAY_TYPE 1 the file is parameters01.bin.
     */
    public static int MOTOR_TYPE = -1;

    /**
     * Numeric form, through Utils.cleanVersion, of the text after the first '-' of an application
     * fwVer; compared with the thresholds 25500, 27700, 40000, 46500 and 46502 and with the
     * bundled motor version.
     */
    public static int FW_VER_BOARD = -1;

    /**
     * Read from the displayFamily variable, -1 when unreadable; 2 or more selects the
     * displayV<family> text, binary and changelog files, otherwise the plain display files are
     * used.
     */
    public static int DISPLAY_FAMILY = -1;

    /**
     * These four flags choose which parts UpdateManager updates; the pinger sets them from version
     * comparisons and the menu handlers or UpdateManager override them for recovery and display
     * upgrade.
     */
    private boolean UPDATE_MOTOR = true;

    private boolean UPDATE_DISPLAY = true;

    private boolean UPDATE_BLE_CORE = true;

    private boolean UPDATE_BLE_APP = true;

    /**
     * Completion flags that UpdateManager polls every 500 ms; each worker or update method sets
     * its flag on success and on failure, and UpdateManager presets each to the negation of its
     * UPDATE_* flag so skipped parts count as finished.
     */
    private boolean UPDATE_FINISHED_MOTOR = false;

    private boolean UPDATE_FINISHED_DISPLAY = false;

    private boolean UPDATE_FINISHED_BLE_CORE = false;

    private boolean UPDATE_FINISHED_BLE_APP = false;

    /**
     * Set together with a finished flag whenever a step fails; it breaks UpdateManager's wait
     * loop, turns the status cell to the fail icon, and at the end of the run shows an error
     * dialog and exits the application.
     */
    private boolean UPDATE_FINISHED_WITH_ERROR = false;

    /**
     * The three recovery targets are read by configureSteps to decide which grid rows stay
     * visible; UPDATE_RECOVERY_MOTOR is set by serialMotorUpdate's recovery branch, not by the
     * menu listener, and also picks the final message in UpdateManager.
     */
    private boolean UPDATE_RECOVERY_MOTOR = false;

    private boolean UPDATE_RECOVERY_DISPLAY = false;

    private boolean UPDATE_RECOVERY_BLE = false;

    /**
     * Shows the localized name of the current step, or the stop cause written by a worker's
     * stopUpdate.
     */
    private JLabel lblCurrentStep;

    /**
     * The overall bar's value is currentStep and its maximum is the totalSteps computed by
     * UpdateManager.
     */
    private JProgressBar overallProgressBar;
    /**
     * Progress of one transfer; its maximum is reset by each user, to the number of motor blocks,
     * parameter values, display packets, BLE pieces plus two, or milliseconds in waitRestart.
     */
    private JProgressBar uploadProgressBar;

    /**
     * Each part has a row of name, Local (version read from the device), Online (version of the
     * bundled file) and Status (icon); the constructor adds them to the grid in row order.
     */
    private JLabel lblRecovery, lblMotor, lblMotorLocal, lblMotorOnline, lblMotorStatus, lblDisplay, lblDisplayLocal, lblDisplayOnline, lblDisplayStatus, lblBleCore, lblBleCoreLocal, lblBleCoreOnline,
        lblBleCoreStatus, lblBleApp, lblBleAppLocal, lblBleAppOnline, lblBleAppStatus;

    private JButton btnUpload, btnNext, btnBack;

    /**
     * Status cells are compared with passIcon by reference in isAllUploadStatusPassed, so these
     * exact instances must be reused and never rebuilt.
     */
    private ImageIcon passIcon, failIcon, uploadIcon;

    private JCheckBoxMenuItem menuItemUpgrade, menuItemDowngrade, menuItemRecoveryMotor, menuItemRecoveryDisplay, menuItemRecoveryBle;

    /**
     * Variabili ausiliare per uso di polling hardware.
     */
    private static boolean firmwareDetected = false;

    /**
     * Last FWVer reply, uppercased with the variable name removed; a timed-out read leaves the
     * previous value in place, so it is null only before the first reply.
     */
    public static String fwVer = null;

    private SerialHardwarePinger pinger;

    /**
     * Limits the bios warning in the pinger to the first bios pass of this panel instance; cleared
     * after that pass.
     */
    private boolean first = true;

    /**
     * Set while the motor is being rebooted and flashed so the pinger skips display and BLE reads
     * and menu hiding; cleared when the application answers again or when the motor update stops.
     */
    private boolean SKIP_CHECK_VERSION = false;

    /**
     * Board prefix used in resource paths, taken from the part of a bios fwVer before the first
     * '-', or fixed to MRC2 for FW_VER_BOARD of 40000 or more; with MRC2 and DISPLAY_TYPE 1 the
     * config path is /bin/<folder>/MRC2_1/config.properties.
     */
    public static String BIOS_BOARD = null;

    /**
     * Counts completed steps of the current run; UpdateManager zeroes it and every step of every
     * worker increments it before painting the overall bar.
     */
    private int currentStep;

    private SerialMotorUpdater motorUpdateWorker;

    private SerialDatabaseStringWriter databaseWorker;

    private SerialDisplayUpdater displayUpdateWorker;

    private SerialBleCoreUpdater bleCoreUpdateWorker;

    private SerialBleAppUpdater bleAppUpdateWorker;

    /**
     * Shows the changelog of the motor or display image being flashed; it is disposed before each
     * BLE update and at the end of a run if still showing.
     */
    private ChangeLogForm changeLogForm;

    /**
     * Lets anonymous listeners pass the panel to UpdateManager, since this inside an anonymous
     * class would refer to the listener.
     */
    private final UpdatePanel INSTANCE;

    /**
     * Shared countdown for the wait loops, reset before each: 150 passes of 100 ms (about 15 s)
     * for the bios, 300 of 100 ms (about 30 s) for the application, 60 of 1 s for the BLE core.
     */
    private int firmwareRetry = 150;

    /**
     * Built from the motor binary by SerialMotorUpdater, which then uses it for the hardware
     * check, the rules check and the flash itself.
     */
    private MicroLoader ml;

    /**
     * Builds all widgets with fixed bounds, places the component grid and the buttons, and adds
     * the recovery and option items to the shared menus of MainForm; no serial traffic happens
     * until showData starts the pinger.
     */
    public UpdatePanel(String name, JFrame parent) {
        super(name, parent);

        INSTANCE = this;

        JLabel lblStep = new JLabel(Loader.messageBundle.getString("loader.step"));
        lblStep.setFont(new Font("Tahoma", Font.PLAIN, 12));
        lblStep.setBounds(10, 11, 147, 25);
        add(lblStep);

        lblCurrentStep = new JLabel("---");
        lblCurrentStep.setFont(new Font("Tahoma", Font.PLAIN, 12));
        lblCurrentStep.setBounds(168, 11, 417, 25);
        add(lblCurrentStep);

        overallProgressBar = new JProgressBar();
        overallProgressBar.setBounds(10, 47, 575, 25);
        overallProgressBar.setForeground(new Color(0, 152, 215));
        overallProgressBar.setStringPainted(true);
        overallProgressBar.setFont(new Font("Tahoma", Font.PLAIN, 12));
        // The custom UI sets the colors of the painted percentage: black over the unfilled part of
        // the bar and white over the filled part, so the text stays readable on the blue fill.
        overallProgressBar.setUI(new BasicProgressBarUI() {
            @Override
            protected Color getSelectionBackground() {
                return Color.black;
            }

            @Override
            protected Color getSelectionForeground() {
                return Color.white;
            }
        });
        add(overallProgressBar);

        uploadProgressBar = new JProgressBar();
        uploadProgressBar.setBounds(10, 83, 575, 25);
        uploadProgressBar.setForeground(new Color(0, 202, 231));
        uploadProgressBar.setStringPainted(true);
        uploadProgressBar.setFont(new Font("Tahoma", Font.PLAIN, 12));
        uploadProgressBar.setUI(new BasicProgressBarUI() {
            @Override
            protected Color getSelectionBackground() {
                return Color.black;
            }

            @Override
            protected Color getSelectionForeground() {
                return Color.white;
            }
        });
        add(uploadProgressBar);

        Border border = BorderFactory.createLineBorder(Color.GRAY, 1);
        // Five rows of four cells: the header row, then display, motor, BLE core and BLE app rows,
        // filled in the order of the grid.add calls below.
        GridLayout layout = new GridLayout(5, 4);
        layout.setHgap(5);
        layout.setVgap(5);
        JPanel grid = new JPanel();
        grid.setBounds(10, 119, 574, 198);
        grid.setLayout(layout);
        add(grid);

        // Sits in the top-left header cell and stays hidden until a recovery is chosen;
        // UpdateManager blinks its text between white and black during recovery waits.
        lblRecovery = new JLabel("RECOVERY");
        lblRecovery.setFont(new Font("Tahoma", Font.PLAIN, 14));
        lblRecovery.setHorizontalAlignment(SwingConstants.CENTER);
        lblRecovery.setOpaque(true);
        lblRecovery.setForeground(Color.BLACK);
        lblRecovery.setBackground(new Color(255, 127, 39));
        lblRecovery.setVisible(false);

        JLabel lblEbike = new JLabel(Loader.messageBundle.getString("loader.grid.ebike"));
        lblEbike.setFont(new Font("Tahoma", Font.PLAIN, 14));
        lblEbike.setHorizontalAlignment(SwingConstants.CENTER);

        JLabel lblOnline = new JLabel(Loader.messageBundle.getString("loader.grid.online"));
        lblOnline.setFont(new Font("Tahoma", Font.PLAIN, 14));
        lblOnline.setHorizontalAlignment(SwingConstants.CENTER);

        JLabel lblStatus = new JLabel(Loader.messageBundle.getString("loader.grid.status"));
        lblStatus.setFont(new Font("Tahoma", Font.PLAIN, 14));
        lblStatus.setHorizontalAlignment(SwingConstants.CENTER);

        lblMotor = new JLabel(Loader.messageBundle.getString("loader.grid.motor"));
        lblMotor.setFont(new Font("Tahoma", Font.PLAIN, 14));
        lblMotor.setHorizontalAlignment(SwingConstants.CENTER);

        lblDisplay = new JLabel(Loader.messageBundle.getString("loader.grid.display"));
        lblDisplay.setFont(new Font("Tahoma", Font.PLAIN, 14));
        lblDisplay.setHorizontalAlignment(SwingConstants.CENTER);

        lblBleCore = new JLabel(Loader.messageBundle.getString("loader.grid.ble.core"));
        lblBleCore.setFont(new Font("Tahoma", Font.PLAIN, 14));
        lblBleCore.setHorizontalAlignment(SwingConstants.CENTER);

        lblBleApp = new JLabel(Loader.messageBundle.getString("loader.grid.ble.app"));
        lblBleApp.setFont(new Font("Tahoma", Font.PLAIN, 14));
        lblBleApp.setHorizontalAlignment(SwingConstants.CENTER);

        lblMotorLocal = new JLabel("");
        lblMotorLocal.setHorizontalAlignment(SwingConstants.CENTER);
        lblMotorLocal.setBorder(border);
        lblMotorOnline = new JLabel("");
        lblMotorOnline.setHorizontalAlignment(SwingConstants.CENTER);
        lblMotorOnline.setBorder(border);
        lblMotorStatus = new JLabel("");
        lblMotorStatus.setHorizontalAlignment(SwingConstants.CENTER);
        lblMotorStatus.setBorder(border);

        lblDisplayLocal = new JLabel("");
        lblDisplayLocal.setHorizontalAlignment(SwingConstants.CENTER);
        lblDisplayLocal.setBorder(border);
        lblDisplayOnline = new JLabel("");
        lblDisplayOnline.setHorizontalAlignment(SwingConstants.CENTER);
        lblDisplayOnline.setBorder(border);
        lblDisplayStatus = new JLabel("");
        lblDisplayStatus.setHorizontalAlignment(SwingConstants.CENTER);
        lblDisplayStatus.setBorder(border);

        lblBleCoreLocal = new JLabel("");
        lblBleCoreLocal.setHorizontalAlignment(SwingConstants.CENTER);
        lblBleCoreLocal.setBorder(border);
        lblBleCoreOnline = new JLabel("");
        lblBleCoreOnline.setHorizontalAlignment(SwingConstants.CENTER);
        lblBleCoreOnline.setBorder(border);
        lblBleCoreStatus = new JLabel("");
        lblBleCoreStatus.setHorizontalAlignment(SwingConstants.CENTER);
        lblBleCoreStatus.setBorder(border);

        lblBleAppLocal = new JLabel("");
        lblBleAppLocal.setHorizontalAlignment(SwingConstants.CENTER);
        lblBleAppLocal.setBorder(border);
        lblBleAppOnline = new JLabel("");
        lblBleAppOnline.setHorizontalAlignment(SwingConstants.CENTER);
        lblBleAppOnline.setBorder(border);
        lblBleAppStatus = new JLabel("");
        lblBleAppStatus.setHorizontalAlignment(SwingConstants.CENTER);
        lblBleAppStatus.setBorder(border);

        // Add order fills the grid row by row, so the display row comes before the motor row;
        // reordering these calls moves rows on screen.
        grid.add(lblRecovery);
        grid.add(lblEbike);
        grid.add(lblOnline);
        grid.add(lblStatus);

        grid.add(lblDisplay);
        grid.add(lblDisplayLocal);
        grid.add(lblDisplayOnline);
        grid.add(lblDisplayStatus);

        grid.add(lblMotor);
        grid.add(lblMotorLocal);
        grid.add(lblMotorOnline);
        grid.add(lblMotorStatus);

        grid.add(lblBleCore);
        grid.add(lblBleCoreLocal);
        grid.add(lblBleCoreOnline);
        grid.add(lblBleCoreStatus);

        grid.add(lblBleApp);
        grid.add(lblBleAppLocal);
        grid.add(lblBleAppOnline);
        grid.add(lblBleAppStatus);

        /**
         * Icone per grid
         */
        passIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/img/pass_32.png")));
        failIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/img/fail_32.png")));
        uploadIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/img/download_32.png")));

        btnUpload = new JButton(Loader.messageBundle.getString("loader.button_update"));
        // Starts a run using whatever UPDATE_* flags the pinger last set; UpdateManager disables
        // the buttons itself once it runs.
        btnUpload.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                UpdateManager updateManager = new UpdateManager(INSTANCE);
                updateManager.execute();
            }
        });
        btnUpload.setActionCommand("updateFirmware");
        btnUpload.setFont(new Font("Tahoma", Font.PLAIN, 12));
        btnUpload.setBounds(235, 385, 150, 23);
        add(btnUpload);

        btnNext = new JButton(Loader.messageBundle.getString("panel.update.button.next"));
        btnNext.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Goes on only when all four status cells hold passIcon; otherwise the user must
                // confirm with OK before the PANEL_CONFIG change is fired.
                if (isAllUploadStatusPassed()) {
                    firePropertyChange("PANEL", "PANEL_UPDATE", "PANEL_CONFIG");
                } else {
                    int choice = JOptionPane.showConfirmDialog(null, Loader.messageBundle.getString("loader.update.warning_not_updated"), "Info", JOptionPane.OK_CANCEL_OPTION);
                    if (choice != JOptionPane.OK_OPTION) {
                        return;
                    }
                    firePropertyChange("PANEL", "PANEL_UPDATE", "PANEL_CONFIG");
                }
            }
        });
        btnNext.setFont(new Font("Tahoma", Font.PLAIN, 12));
        btnNext.setBounds(395, 350, 150, 23);
        btnNext.setEnabled(true);

        btnBack = new JButton(Loader.messageBundle.getString("panel.update.button.back"));
        btnBack.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                firePropertyChange("PANEL", "PANEL_UPDATE", "PANEL_MANAGER");
            }
        });
        btnBack.setFont(new Font("Tahoma", Font.PLAIN, 12));
        btnBack.setBounds(395, 385, 150, 23);
        add(btnBack);

        // Recovery and option items live in MainForm's static menus; both menus are hidden here
        // and the recovery menu becomes visible in showData.
        createMenuRecovery(parent);

        createMenuOptions();

        changeLogForm = new ChangeLogForm(parent);
    }

    /**
     * Shows every row, then hides the rows that do not belong to the chosen recovery target; a
     * target counts when either its UPDATE_RECOVERY_* flag or its menu item is set, and the
     * listeners deselect the other items so normally only one block applies.
     */
    private void configureSteps() {

        // RECOVERY label follows the menu items only, so it is visible as soon as an item is
        // ticked, even before the user confirms.
        lblRecovery.setVisible(menuItemRecoveryMotor.isSelected() || menuItemRecoveryDisplay.isSelected() || menuItemRecoveryBle.isSelected());

        lblMotor.setVisible(true);
        lblMotorLocal.setVisible(true);
        lblMotorOnline.setVisible(true);
        lblMotorStatus.setVisible(true);

        lblDisplay.setVisible(true);
        lblDisplayLocal.setVisible(true);
        lblDisplayOnline.setVisible(true);
        lblDisplayStatus.setVisible(true);

        lblBleCore.setVisible(true);
        lblBleCoreLocal.setVisible(true);
        lblBleCoreOnline.setVisible(true);
        lblBleCoreStatus.setVisible(true);

        lblBleApp.setVisible(true);
        lblBleAppLocal.setVisible(true);
        lblBleAppOnline.setVisible(true);
        lblBleAppStatus.setVisible(true);

        // Motor recovery keeps only the motor row and preloads the upload icon in its status cell.
        if (UPDATE_RECOVERY_MOTOR || menuItemRecoveryMotor.isSelected()) {
            lblDisplay.setVisible(false);
            lblDisplayLocal.setVisible(false);
            lblDisplayOnline.setVisible(false);
            lblDisplayStatus.setVisible(false);

            lblBleCore.setVisible(false);
            lblBleCoreLocal.setVisible(false);
            lblBleCoreOnline.setVisible(false);
            lblBleCoreStatus.setVisible(false);

            lblBleApp.setVisible(false);
            lblBleAppLocal.setVisible(false);
            lblBleAppOnline.setVisible(false);
            lblBleAppStatus.setVisible(false);

            lblMotorStatus.setIcon(uploadIcon);
        }

        // Display recovery keeps only the display row, with the upload icon ready.
        if (UPDATE_RECOVERY_DISPLAY || menuItemRecoveryDisplay.isSelected()) {
            lblMotor.setVisible(false);
            lblMotorLocal.setVisible(false);
            lblMotorOnline.setVisible(false);
            lblMotorStatus.setVisible(false);

            lblBleCore.setVisible(false);
            lblBleCoreLocal.setVisible(false);
            lblBleCoreOnline.setVisible(false);
            lblBleCoreStatus.setVisible(false);

            lblBleApp.setVisible(false);
            lblBleAppLocal.setVisible(false);
            lblBleAppOnline.setVisible(false);
            lblBleAppStatus.setVisible(false);

            lblDisplayStatus.setIcon(uploadIcon);
        }

        // BLE recovery keeps both BLE rows and hides motor and display; unlike the other two
        // blocks it sets no status icon.
        if (UPDATE_RECOVERY_BLE || menuItemRecoveryBle.isSelected()) {
            lblMotor.setVisible(false);
            lblMotorLocal.setVisible(false);
            lblMotorOnline.setVisible(false);
            lblMotorStatus.setVisible(false);

            lblDisplay.setVisible(false);
            lblDisplayLocal.setVisible(false);
            lblDisplayOnline.setVisible(false);
            lblDisplayStatus.setVisible(false);

        }
    }

    /**
     * Crea le voci del menu Recovery della MenuBar principale.
     */
    private void createMenuRecovery(JFrame parent) {

        // Unticking clears every recovery flag and item and shows the upload button again; ticking
        // sets ON_UPDATE before the confirm dialog, so the pinger stops rewriting the grid while
        // the dialog is open.
        menuItemRecoveryDisplay = new JCheckBoxMenuItem(Loader.messageBundle.getString("loader.menu.options.recovery.display"));
        menuItemRecoveryDisplay.setFont(new Font("Tahoma", Font.PLAIN, 11));
        menuItemRecoveryDisplay.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                if (!menuItemRecoveryDisplay.isSelected()) {
                    ON_UPDATE = false;
                    UPDATE_RECOVERY_MOTOR = false;
                    UPDATE_RECOVERY_DISPLAY = false;
                    UPDATE_RECOVERY_BLE = false;
                    menuItemRecoveryMotor.setSelected(false);
                    menuItemRecoveryDisplay.setSelected(false);
                    menuItemRecoveryBle.setSelected(false);
                    configureSteps();
                    btnUpload.setVisible(true);
                } else {
                    ON_UPDATE = true;
                    configureSteps();
                    int input = JOptionPane.showConfirmDialog(null, Loader.messageBundle.getString("loader.recovery.warning_check.display") + "\n\n" + Loader.messageBundle.getString("loader.recovery.warning"), "Update status",
                        JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
                    // Declining clears only the display recovery flag and all three items; the
                    // upload button keeps whatever visibility it had.
                    if (input != JOptionPane.YES_OPTION) {
                        ON_UPDATE = false;
                        UPDATE_RECOVERY_DISPLAY = false;
                        menuItemRecoveryMotor.setSelected(false);
                        menuItemRecoveryDisplay.setSelected(false);
                        menuItemRecoveryBle.setSelected(false);
                        configureSteps();
                    } else {
                        // After confirmation the other recovery items are unticked and disabled
                        // and the upload button is hidden; UpdateManager then sees this item
                        // selected and forces a display-only run.
                        UPDATE_RECOVERY_DISPLAY = true;
                        menuItemRecoveryMotor.setSelected(false);
                        menuItemRecoveryBle.setSelected(false);
                        configureSteps();
                        btnUpload.setVisible(false);
                        menuItemRecoveryMotor.setEnabled(false);
                        menuItemRecoveryBle.setEnabled(false);
                        UpdateManager updateManager = new UpdateManager(INSTANCE);
                        updateManager.execute();
                    }
                }
            }
        });
        // Items are added to MainForm.menuRecovery in display, motor, BLE order, which is the
        // order they appear in the menu.
        MainForm.menuRecovery.add(menuItemRecoveryDisplay);

        menuItemRecoveryMotor = new JCheckBoxMenuItem(Loader.messageBundle.getString("loader.menu.options.recovery.motor"));
        menuItemRecoveryMotor.setFont(new Font("Tahoma", Font.PLAIN, 11));
        menuItemRecoveryMotor.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Motor recovery needs the board already in its bios; otherwise the tick is undone
                // and a warning shown, with no state changed.
                if (menuItemRecoveryMotor.isSelected()) {
                    if (!ON_BIOS) {
                        menuItemRecoveryMotor.setSelected(false);
                        JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.update.recovery_bios"), "Info", JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    ON_UPDATE = true;
                    configureSteps();
                    int input = JOptionPane.showConfirmDialog(null, Loader.messageBundle.getString("loader.recovery.warning_check.motor") + "\n\n" + Loader.messageBundle.getString("loader.recovery.warning"),
                        "Update status", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
                    if (input != JOptionPane.YES_OPTION) {
                        ON_UPDATE = false;
                        UPDATE_RECOVERY_MOTOR = false;
                        menuItemRecoveryMotor.setSelected(false);
                        menuItemRecoveryDisplay.setSelected(false);
                        menuItemRecoveryBle.setSelected(false);
                        configureSteps();
                    } else {
                        // The motor recovery flag is not set here; serialMotorUpdate sets
                        // UPDATE_RECOVERY_MOTOR when it takes its recovery branch.
                        menuItemRecoveryDisplay.setSelected(false);
                        menuItemRecoveryBle.setSelected(false);
                        configureSteps();
                        btnUpload.setVisible(false);
                        menuItemRecoveryDisplay.setEnabled(false);
                        menuItemRecoveryBle.setEnabled(false);
                        UpdateManager updateManager = new UpdateManager(INSTANCE);
                        updateManager.execute();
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
        MainForm.menuRecovery.add(menuItemRecoveryMotor);

        menuItemRecoveryBle = new JCheckBoxMenuItem(Loader.messageBundle.getString("loader.menu.options.recovery.ble"));
        menuItemRecoveryBle.setFont(new Font("Tahoma", Font.PLAIN, 11));
        menuItemRecoveryBle.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Same confirm pattern as the other items; a confirmed BLE recovery makes
                // UpdateManager update both the BLE core and the BLE app.
                if (menuItemRecoveryBle.isSelected()) {
                    ON_UPDATE = true;
                    configureSteps();
                    int input = JOptionPane.showConfirmDialog(null, Loader.messageBundle.getString("loader.recovery.warning_check.ble") + "\n\n" + Loader.messageBundle.getString("loader.recovery.warning"),
                        "Update status", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
                    if (input != JOptionPane.YES_OPTION) {
                        ON_UPDATE = false;
                        UPDATE_RECOVERY_MOTOR = false;
                        UPDATE_RECOVERY_DISPLAY = false;
                        UPDATE_RECOVERY_BLE = false;
                        menuItemRecoveryMotor.setSelected(false);
                        menuItemRecoveryDisplay.setSelected(false);
                        menuItemRecoveryBle.setSelected(false);
                        configureSteps();
                        btnUpload.setVisible(true);
                    } else {
                        UPDATE_RECOVERY_BLE = true;
                        menuItemRecoveryMotor.setSelected(false);
                        menuItemRecoveryDisplay.setSelected(false);
                        btnUpload.setVisible(false);
                        menuItemRecoveryDisplay.setEnabled(false);
                        menuItemRecoveryMotor.setEnabled(false);
                        UpdateManager updateManager = new UpdateManager(INSTANCE);
                        updateManager.execute();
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
        MainForm.menuRecovery.add(menuItemRecoveryBle);

        MainForm.menuRecovery.setVisible(false);
    }

    /**
     * Adds display upgrade and downgrade items; each writes a new value into the same display
     * variable the pinger reads into DISPLAY_TYPE, after the user confirms.
     */
    private void createMenuOptions() {
        menuItemUpgrade = new JCheckBoxMenuItem(Loader.messageBundle.getString("loader.menu.options.upgrade.display"));
        menuItemUpgrade.setFont(new Font("Tahoma", Font.PLAIN, 11));
        menuItemUpgrade.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                if (menuItemUpgrade.isSelected()) {
                    int input = JOptionPane.showConfirmDialog(null, Loader.messageBundle.getString("loader.menu.options.upgrade.display") + "?", "Update status",
                        JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
                    if (input == JOptionPane.YES_OPTION) {
                        // The pinger is stopped first because it shares the serial link with the
                        // write below.
                        stopPinger();
                        // Upgrade writes 2 to the display variable, then sets DISPLAY_FAMILY to 3
                        // so later file choices use the V3 display files.
                        if (Serial.sendWriteVarString("PoliniDisplay", "2")) {
                            try {
                                // Every exception inside this block, including the one-second
                                // sleep, is caught below, so any failure abandons the upgrade
                                // without starting UpdateManager.
                                Thread.sleep(1000);
                                DISPLAY_FAMILY = 3;
                                lblDisplay.setVisible(true);
                                lblDisplayLocal.setVisible(true);
                                lblDisplayOnline.setVisible(true);
                                lblDisplayStatus.setVisible(true);
                                // getDisplayVersion already writes lblDisplayOnline itself; this
                                // call writes the same text again, or null when the file cannot be
                                // read.
                                lblDisplayOnline.setText(getDisplayVersion("displayV3.txt"));
                                lblDisplayStatus.setIcon(uploadIcon);
                                lblMotor.setVisible(false);
                                lblMotorLocal.setVisible(false);
                                lblMotorOnline.setVisible(false);
                                lblMotorStatus.setVisible(false);
                                lblBleCore.setVisible(false);
                                lblBleCoreLocal.setVisible(false);
                                lblBleCoreOnline.setVisible(false);
                                lblBleCoreStatus.setVisible(false);
                                lblBleApp.setVisible(false);
                                lblBleAppLocal.setVisible(false);
                                lblBleAppOnline.setVisible(false);
                                lblBleAppStatus.setVisible(false);
                                // The device's current display version is read so the grid shows
                                // it; an exception shows "---", and a timeout leaves an empty
                                // string.
                                String displayVersion = "";
                                try {
                                    DataPacket sp = null;
                                    if (Serial.sendReadVarString("displayFw")) {
                                        sp = Serial.getSerialResponse((byte) 22, 200L);
                                        if (sp != null) {
                                            String tmp = new String(sp.data);
                                            tmp = tmp.replace("displayFw", "").trim().toUpperCase();
                                            displayVersion = tmp.trim();
                                        }
                                    }
                                } catch (Exception e) {
                                    displayVersion = "---";
                                }
                                lblDisplayLocal.setText(displayVersion);

                                // Forces a display-only run; UpdateManager will not override these
                                // flags because no recovery item is ticked.
                                ON_RECOVERY = false;
                                UPDATE_MOTOR = false;
                                UPDATE_DISPLAY = true;
                                UPDATE_BLE_CORE = false;
                                UPDATE_BLE_APP = false;

                                UpdateManager updateManager = new UpdateManager(INSTANCE);
                                updateManager.execute();
                            } catch (Exception eSleep) {
                            }
                        }
                    } else {
                        // Declining the dialog just removes the tick; nothing is written to the
                        // device.
                        menuItemUpgrade.setSelected(false);
                    }

                }
            }
        });

        // Downgrade writes 0 to the display variable, drops DISPLAY_FAMILY to 0, shows only the
        // motor row and clears every update flag, so no run follows.
        menuItemDowngrade = new JCheckBoxMenuItem(Loader.messageBundle.getString("loader.menu.options.downgrade.display"));
        menuItemDowngrade.setFont(new Font("Tahoma", Font.PLAIN, 11));
        menuItemDowngrade.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                if (menuItemDowngrade.isSelected()) {
                    int input = JOptionPane.showConfirmDialog(null, Loader.messageBundle.getString("loader.menu.options.downgrade.display") + "?", "Update status", JOptionPane.YES_NO_OPTION,
                        JOptionPane.INFORMATION_MESSAGE);
                    if (input == JOptionPane.YES_OPTION) {
                        stopPinger();
                        if (Serial.sendWriteVarString("PoliniDisplay", "0")) {
                            try {
                                Thread.sleep(500);
                                DISPLAY_FAMILY = 0;
                                lblDisplay.setVisible(false);
                                lblDisplayLocal.setVisible(false);
                                lblDisplayOnline.setVisible(false);
                                lblDisplayStatus.setVisible(false);
                                lblDisplayOnline.setText("");
                                lblDisplayStatus.setIcon(null);
                                lblMotor.setVisible(true);
                                lblMotorLocal.setVisible(true);
                                lblMotorOnline.setVisible(true);
                                lblMotorStatus.setVisible(true);
                                lblBleCore.setVisible(false);
                                lblBleCoreLocal.setVisible(false);
                                lblBleCoreOnline.setVisible(false);
                                lblBleCoreStatus.setVisible(false);
                                lblBleApp.setVisible(false);
                                lblBleAppLocal.setVisible(false);
                                lblBleAppOnline.setVisible(false);
                                lblBleAppStatus.setVisible(false);

                                ON_RECOVERY = false;
                                UPDATE_MOTOR = false;
                                UPDATE_DISPLAY = false;
                                UPDATE_BLE_CORE = false;
                                UPDATE_BLE_APP = false;
                            } catch (Exception eSleep) {
                            }
                            // The success dialog appears after the write succeeded, even if the
                            // pause above threw.
                            JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.update.success.finish"), "Warning", JOptionPane.INFORMATION_MESSAGE);
                        }
                        // The pinger restarts whether or not the write succeeded, and it re-reads
                        // DISPLAY_TYPE on its next pass.
                        startPinger();
                    } else {
                        menuItemDowngrade.setSelected(false);
                    }
                }
            }
        });

        // The pinger later shows or hides menuOptions and these two items depending on
        // DISPLAY_TYPE and FW_VER_BOARD.
        MainForm.menuOptions.add(menuItemUpgrade);
        MainForm.menuOptions.add(menuItemDowngrade);
        MainForm.menuOptions.setVisible(false);
    }

    /**
     * Clears the upload bar and firmwareDetected, re-enables polling, and creates a new worker
     * each time because a SwingWorker runs only once.
     */
    private void startPinger() {
        uploadProgressBar.setValue(0);
        firmwareDetected = false;
        ENABLE_PING = true;
        pinger = new SerialHardwarePinger();
        pinger.execute();
    }

    /**
     * Clears the polling flag and sleeps 500 ms so the pinger, which checks the flag at the start
     * of each pass, can return before the caller uses the port; it does not join the worker, it
     * only drops the reference.
     */
    private void stopPinger() {
        try {
            ENABLE_PING = false;
            Thread.sleep(500);
            if (pinger != null) {
                pinger = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resetta il pannello.
     */
    private void resetPanel() {
        // Returns every row to visible with empty texts and no icons, zeroes both bars and
        // re-enables all recovery items; update flags are left to clearData.
        lblRecovery.setVisible(false);

        btnUpload.setVisible(true);

        menuItemRecoveryMotor.setSelected(false);
        menuItemRecoveryDisplay.setSelected(false);
        menuItemRecoveryBle.setSelected(false);
        menuItemRecoveryMotor.setEnabled(true);
        menuItemRecoveryDisplay.setEnabled(true);
        menuItemRecoveryBle.setEnabled(true);

        overallProgressBar.setValue(0);
        uploadProgressBar.setValue(0);
        lblCurrentStep.setText("---");

        lblMotor.setVisible(true);
        lblMotorLocal.setVisible(true);
        lblMotorOnline.setVisible(true);
        lblMotorStatus.setVisible(true);
        lblMotorLocal.setText("");
        lblMotorOnline.setText("");
        lblMotorStatus.setIcon(null);

        lblDisplay.setVisible(true);
        lblDisplayLocal.setVisible(true);
        lblDisplayOnline.setVisible(true);
        lblDisplayStatus.setVisible(true);
        lblDisplayLocal.setText("");
        lblDisplayOnline.setText("");
        lblDisplayStatus.setIcon(null);

        lblBleCore.setVisible(true);
        lblBleCoreLocal.setVisible(true);
        lblBleCoreOnline.setVisible(true);
        lblBleCoreStatus.setVisible(true);
        lblBleCoreLocal.setText("");
        lblBleCoreOnline.setText("");
        lblBleCoreStatus.setIcon(null);

        lblBleApp.setVisible(true);
        lblBleAppLocal.setVisible(true);
        lblBleAppOnline.setVisible(true);
        lblBleAppStatus.setVisible(true);
        lblBleAppLocal.setText("");
        lblBleAppOnline.setText("");
        lblBleAppStatus.setIcon(null);
    }

    /**
     * Sets each status icon from the cleanVersion numbers of its Local and Online texts, with a
     * tie counting as pass; it changes icons only, never the UPDATE_* flags, and runs at the end
     * of each pinger pass outside the bios.
     */
    private void setPassIcon() {
        if (Utils.cleanVersion(lblMotorLocal.getText()) >= Utils.cleanVersion(lblMotorOnline.getText())) {
            lblMotorStatus.setIcon(passIcon);
        } else {
            lblMotorStatus.setIcon(uploadIcon);
        }

        if (Utils.cleanVersion(lblBleAppLocal.getText()) >= Utils.cleanVersion(lblBleAppOnline.getText())) {
            lblBleAppStatus.setIcon(passIcon);
        } else {
            lblBleAppStatus.setIcon(uploadIcon);
        }

        if (Utils.cleanVersion(lblBleCoreLocal.getText()) >= Utils.cleanVersion(lblBleCoreOnline.getText())) {
            lblBleCoreStatus.setIcon(passIcon);
        } else {
            lblBleCoreStatus.setIcon(uploadIcon);
        }

        if (Utils.cleanVersion(lblDisplayLocal.getText()) >= Utils.cleanVersion(lblDisplayOnline.getText())) {
            lblDisplayStatus.setIcon(passIcon);
        } else {
            lblDisplayStatus.setIcon(uploadIcon);
        }

    }

    /**
     * Numeric dotted comparison of the local display version against version; e.g. "2.01.30"
     * against "2.01.33" matches 2 and 01, then 30 is below 33 and gives true, while empty text or
     * an exact match gives false.
     */
    private boolean isDisplayMinorThanVersion(String version) {
        if (lblDisplayLocal.getText() == null || lblDisplayLocal.getText().equals("")) {
            return false;
        }

        if (lblDisplayLocal.getText().equals(version)) {
            return false;
        }

        String[] displayVersion = lblDisplayLocal.getText().split("\\.");
        String[] compareVersion = version.split("\\.");

        // Only the common number of parts is compared; parts are parsed as integers, so "01" and
        // "1" are equal.
        for (int i = 0; i < Math.min(displayVersion.length, compareVersion.length); i++) {
            int numDisplayVersion = Integer.parseInt(displayVersion[i]);
            int numCompareVersion = Integer.parseInt(compareVersion[i]);

            if (numDisplayVersion > numCompareVersion) {
                return false;
            } else if (numDisplayVersion < numCompareVersion) {
                return true;
            }
        }

        // When all common parts match, a shorter local version counts as older; e.g. "2.01"
        // against "2.01.33" gives true.
        if (displayVersion.length < compareVersion.length) {
            return true;
        }

        return false;
    }

    /**
     * True only when all four status cells hold the same passIcon instance, hidden rows included;
     * it decides whether the upload button is enabled and whether Next needs a confirmation.
     */
    private boolean isAllUploadStatusPassed() {
        if (lblMotorStatus.getIcon() == passIcon && lblDisplayStatus.getIcon() == passIcon && lblBleCoreStatus.getIcon() == passIcon && lblBleAppStatus.getIcon() == passIcon) {
            return true;
        }
        return false;
    }

    /**
     * Reads the whole bundled version file for the display, drops each CR LF pair, writes the text
     * into lblDisplayOnline and returns it; any exception leaves null as the result.
     */
    private String getDisplayVersion(String filename) {
        String version = null;
        try {
            InputStream is = Utils.getInputStreamContent("/bin/" + Loader.folder + "/DisplayCD/" + filename, false);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[1024];

            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            version = new String(buffer.toByteArray());
            version = version.replace("\r\n", "");
            lblDisplayOnline.setText(version);
            return version;
        } catch (Exception e) {
        }
        return version;
    }

    /**
     * Same read as getDisplayVersion for the BLE app version, but line breaks are kept in the
     * returned text and in lblBleAppOnline.
     */
    private String getBleAppVersion() {
        String version = null;
        try {
            InputStream is = Utils.getInputStreamContent("/bin/" + Loader.folder + "/Ble/ble.txt", false);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[1024];

            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            version = new String(buffer.toByteArray());

            lblBleAppOnline.setText(version);
            return version;
        } catch (Exception e) {
        }
        return version;
    }

    /**
     * Same read for the BLE core version, also keeping line breaks, and writing lblBleCoreOnline.
     */
    private String getBleCoreVersion() {
        String version = null;
        try {
            InputStream is = Utils.getInputStreamContent("/bin/" + Loader.folder + "/Ble/bleCore.txt", false);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[1024];

            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            version = new String(buffer.toByteArray());

            lblBleCoreOnline.setText(version);
            return version;
        } catch (Exception e) {
        }
        return version;
    }

    /**
     * Controlla la versione per azionare l'update del display.
     */
    private boolean checkDisplayVersion() {
        // The update is refused unless Utils.checkInternetConnection returns true; returning false
        // here leads the caller to mark the display as finished without an error.
        if (!Utils.checkInternetConnection()) {
            JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.server.no_connection"), "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // An empty version from a timeout or exception gives a non-positive cleanVersion below,
        // which skips the comparison and lets the update go ahead.
        String displayVersion = "";

        try {
            DataPacket sp = null;
            if (Serial.sendReadVarString("displayFw")) {
                sp = Serial.getSerialResponse((byte) 22, 200L);
                if (sp != null) {
                    String tmp = new String(sp.data);
                    tmp = tmp.replace("displayFw", "").trim().toUpperCase();
                    displayVersion = tmp.trim();
                }
            }
        } catch (Exception e) {
            displayVersion = "";
        }

        try {
            DataPacket sp = null;
            if (Serial.sendReadVarString("displayFamily")) {
                sp = Serial.getSerialResponse((byte) 22, 200L);
                if (sp != null) {
                    String tmp = new String(sp.data);
                    tmp = tmp.replace("displayFamily", "").trim().toUpperCase();
                    tmp = tmp.trim();
                    DISPLAY_FAMILY = Integer.parseInt(tmp);
                }
            }
        } catch (Exception e) {
            DISPLAY_FAMILY = -1;
        }

        // File choice: family 2 gives displayV2.txt, family 0 or 1 gives display.txt, and
        // DISPLAY_TYPE 2 overrides both with displayV3.txt.
        String displayFilename = "display.txt";
        if (DISPLAY_FAMILY >= 2) {
            displayFilename = "displayV" + DISPLAY_FAMILY + ".txt";
        }
        if (DISPLAY_TYPE == 2) {
            displayFilename = "displayV3.txt";
        }

        // Compares only when the current version parses above 0; an unreadable bundled version
        // stops silently, and a current version at or above the bundled one shows a message and
        // stops.
        int curr = Utils.cleanVersion(displayVersion);
        if (curr > 0) {
            String latest = getDisplayVersion(displayFilename);
            int last = Utils.cleanVersion(latest);
            if (last < 0) {
                return false;
            }
            if (curr >= last) {
                JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.display.latest"), "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        return true;
    }

    /**
     * Arbitra le operazioni per effettuare l'update del display con connessione SERIALE.
     */
    private void serialUpdateDisplay() {

        // Runs on UpdateManager's thread before the display worker starts; every early return sets
        // UPDATE_FINISHED_DISPLAY, because UpdateManager waits on that flag and the no-update
        // paths do not set the error flag.
        btnUpload.setEnabled(false);
        menuItemRecoveryMotor.setEnabled(false);
        menuItemRecoveryDisplay.setEnabled(false);
        stopPinger();
        currentStep++;
        lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_1.display"));
        overallProgressBar.setValue(currentStep);

        try {
            // A board in its bios cannot update the display, so the user is told to switch the
            // bike on and the step ends with an error.
            if (ON_BIOS) {
                JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.turn_on_bike"), "Warning", JOptionPane.WARNING_MESSAGE);
                startPinger();
                btnUpload.setEnabled(true);
                menuItemRecoveryMotor.setEnabled(true);
                menuItemRecoveryMotor.setSelected(false);
                menuItemRecoveryDisplay.setEnabled(true);
                UPDATE_FINISHED_WITH_ERROR = true;
                UPDATE_FINISHED_DISPLAY = true;
                return;
            }
        } catch (Exception e) {
        }

        try {
            DataPacket sp = null;
            if (Serial.sendReadVarString("PoliniDisplay")) {
                sp = Serial.getSerialResponse((byte) 22, 200L);
                if (sp != null) {
                    String tmp = new String(sp.data);
                    tmp = tmp.replace("PoliniDisplay", "").trim().toUpperCase();
                    DISPLAY_TYPE = Integer.parseInt(tmp);
                }
            }
        } catch (Exception e) {
        }

        // A display value below 1 means no display update is offered; the step ends without the
        // error flag.
        if (DISPLAY_TYPE < 1) {
            JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.display.no_update"), "Warning", JOptionPane.WARNING_MESSAGE);
            startPinger();
            btnUpload.setEnabled(true);
            menuItemRecoveryMotor.setEnabled(true);
            menuItemRecoveryDisplay.setEnabled(true);
            menuItemRecoveryMotor.setSelected(false);
            UPDATE_FINISHED_DISPLAY = true;
            return;
        }

        // In display recovery the stored family is written back to the device and a reply of type
        // 2 is required within 200 ms; the version check is skipped so older or equal versions can
        // be reflashed.
        if (menuItemRecoveryDisplay.isSelected()) {
            try {
                Serial.sendWriteVarString("displayFamily", "" + DISPLAY_FAMILY);
                DataPacket sp = Serial.getSerialResponse((byte) 2, 200L);
                if (sp == null) {
                    JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.display.family.error"), "Warning", JOptionPane.WARNING_MESSAGE);
                    startPinger();
                    btnUpload.setEnabled(true);
                    menuItemRecoveryMotor.setEnabled(true);
                    menuItemRecoveryDisplay.setEnabled(true);
                    UPDATE_FINISHED_WITH_ERROR = true;
                    UPDATE_FINISHED_DISPLAY = true;
                    return;
                }
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.display.family.error"), "Warning", JOptionPane.WARNING_MESSAGE);
                startPinger();
                btnUpload.setEnabled(true);
                menuItemRecoveryMotor.setEnabled(true);
                menuItemRecoveryDisplay.setEnabled(true);
                UPDATE_FINISHED_WITH_ERROR = true;
                UPDATE_FINISHED_DISPLAY = true;
                return;
            }
        } else {
            // Normal runs go through checkDisplayVersion, which may stop on no connection, an
            // unreadable file or an already current display.
            if (!checkDisplayVersion()) {
                UPDATE_FINISHED_DISPLAY = true;
                return;
            }
        }

        // For a family below 2, a battery variable value of 3 refuses the update with a warning; a
        // read failure is ignored and the update goes on.
        try {
            if (DISPLAY_FAMILY < 2) {
                int PoliniBattery = -1;
                DataPacket sp = null;
                if (Serial.sendReadVarString("PoliniBattery")) {
                    sp = Serial.getSerialResponse((byte) 22, 200L);
                    if (sp != null) {
                        String tmp = new String(sp.data);
                        tmp = tmp.replace("PoliniBattery", "").trim().toUpperCase();
                        PoliniBattery = Integer.parseInt(tmp);
                    }
                }
                if (PoliniBattery == 3) {
                    JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.display.family.battery"), "Warning", JOptionPane.WARNING_MESSAGE);
                    UPDATE_FINISHED_DISPLAY = true;
                    return;
                }
            }
        } catch (Exception e) {
        }

        displayUpdateWorker = new SerialDisplayUpdater();
        displayUpdateWorker.execute();
    }

    /**
     * Invia i frame di un pacchetto al display, attendendo la conferma di ciascuno.
     *
     * @param dp           {@link DisplayPacket} da inviare.
     * @param cmd target del pacchetto (identificativo di comando)
     * @return true in caso di successo, false altrimenti.
     */
    private boolean sendConsoleFrames(DisplayPacket dp, byte cmd) {
        // Writes each frame of the packet and waits up to 2 s for a reply of type cmd; a timeout
        // returns false, and any reply text other than N throws into the catch, which also returns
        // false, so frames already sent stay sent.
        DataPacket sp;
        try {
            for (int i = 0; i < dp.getFrameNumber(); i++) {
                Serial.writeBytes(dp.getFrame(i));
                sp = Serial.getSerialResponse(cmd, 2000L);
                if (sp == null) {
                    return false;
                }
                String r = new String(sp.data).trim();
                if (!r.equals("N")) {
                    throw new Exception("ERRORE RICEZIONE");
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Verifica che si ottenga il valore richiesto dopo un'invio.
     *
     * @param cmd target del lavoro.
     * @param value        stringa valore ricevuto.
     * @return true in caso di risposta ottenuta, false altrimenti.
     */
    private boolean checkDisplayResponse(byte cmd, String value) {
        // Waits up to 20 s for one reply of type cmd and returns true only if its trimmed text
        // equals value exactly; a timeout or exception returns false.
        DataPacket sp;
        try {
            sp = Serial.getSerialResponse(cmd, 20000L);
            if (sp == null) {
                return false;
            }
            String response = new String(sp.data).trim();
            if (response.equals(value)) {
                return true;
            }
            return false;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Arbitra le operazioni per effettuare l'update del BLE tramite connessione SERIALE.
     */
    private void serialUpdateBle() {
        // Unlike the display path, the bios refusal here sets only the error flag; UpdateManager's
        // loop still ends because it breaks on UPDATE_FINISHED_WITH_ERROR.
        changeLogForm.dispose();
        btnUpload.setEnabled(false);
        menuItemRecoveryMotor.setEnabled(false);
        menuItemRecoveryDisplay.setEnabled(false);
        stopPinger();
        currentStep++;
        lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_1.ble"));
        overallProgressBar.setValue(currentStep);

        try {
            if (ON_BIOS) {
                JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.turn_on_bike"), "Warning", JOptionPane.WARNING_MESSAGE);
                startPinger();
                btnUpload.setEnabled(true);
                menuItemRecoveryMotor.setEnabled(true);
                menuItemRecoveryMotor.setSelected(false);
                menuItemRecoveryDisplay.setEnabled(true);
                UPDATE_FINISHED_WITH_ERROR = true;
                return;
            }
        } catch (Exception e) {
        }

        try {
            DataPacket sp = null;
            if (Serial.sendReadVarString("PoliniDisplay")) {
                sp = Serial.getSerialResponse((byte) 22, 200L);
                if (sp != null) {
                    String tmp = new String(sp.data);
                    tmp = tmp.replace("PoliniDisplay", "").trim().toUpperCase();
                    DISPLAY_TYPE = Integer.parseInt(tmp);
                }
            }
        } catch (Exception e) {
        }

        // Without a display value of at least 1 the app update is skipped and only the app's
        // finished flag is set.
        if (DISPLAY_TYPE < 1) {
            JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.ble.no_update"), "Warning", JOptionPane.WARNING_MESSAGE);
            startPinger();
            btnUpload.setEnabled(true);
            menuItemRecoveryMotor.setEnabled(true);
            menuItemRecoveryDisplay.setEnabled(true);
            menuItemRecoveryMotor.setSelected(false);
            UPDATE_FINISHED_BLE_APP = true;
            return;
        }

        stopPinger();
        bleAppUpdateWorker = new SerialBleAppUpdater();
        bleAppUpdateWorker.execute();

    }

    /**
     * Arbitra le operazioni per effettuare l'update del BLE Core tramite connessione SERIALE.
     */
    private void serialUpdateBleCore() {
        // Starts the BLE core worker at once, with no bios or display check before it.
        changeLogForm.dispose();
        bleCoreUpdateWorker = new SerialBleCoreUpdater();
        bleCoreUpdateWorker.execute();
    }

    /**
     * Blocks the calling thread for about 40 s while the upload bar fills in yellow; the value is
     * set after each 2 s sleep from the time taken before it, so the bar lags by one interval,
     * e.g. about 38000 of 40000 on the last pass.
     */
    private void waitRestart() {
        long timeStart = System.currentTimeMillis();
        int MILLIS_TIMEOUT = (40 * 1000);
        long timeNow;
        setWaitingUploadBar();
        uploadProgressBar.setMaximum(MILLIS_TIMEOUT);
        uploadProgressBar.setValue(0);
        uploadProgressBar.setMinimum(0);
        System.out.print("waiting restart board");
        while (timeStart + MILLIS_TIMEOUT > (timeNow = System.currentTimeMillis())) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            System.out.print(".");
            uploadProgressBar.setValue((int) (timeNow - timeStart));
        }
        System.out.println();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The bar is put back to its normal color and its maximum stays 40000, so the next user
        // must set its own maximum.
        setDefaultUploadBar();
        uploadProgressBar.setMaximum(MILLIS_TIMEOUT);
        uploadProgressBar.setValue(0);
    }

    /**
     * Swaps in a UI painting the text black on both parts of the bar, since white text would be
     * hard to read over the yellow fill.
     */
    private void setWaitingUploadBar() {
        uploadProgressBar.setString(Loader.messageBundle.getString("loader.step_5.ble.core"));
        uploadProgressBar.setUI(new BasicProgressBarUI() {
            @Override
            protected Color getSelectionBackground() {
                return Color.black;
            }

            @Override
            protected Color getSelectionForeground() {
                return Color.black;
            }
        });
        uploadProgressBar.setStringPainted(true);
        uploadProgressBar.setForeground(Color.yellow);

    }

    /**
     * Hides the text and restores the blue fill; the UI installed by setWaitingUploadBar stays in
     * place.
     */
    private void setDefaultUploadBar() {
        uploadProgressBar.setString("");
        uploadProgressBar.setStringPainted(false);
        uploadProgressBar.setForeground(new Color(0, 202, 231));
    }

    /**
     * Arbitra l'update della scheda motore tramite connessione SERIALE.
     */
    private void serialMotorUpdate() {

        // The normal path reboots the board into its bios and starts the flash worker; the
        // recovery path expects the board already in the bios and starts the worker directly.
        if (!menuItemRecoveryMotor.isSelected()) {

            btnUpload.setEnabled(false);
            menuItemRecoveryMotor.setEnabled(false);
            menuItemRecoveryDisplay.setEnabled(false);
            stopPinger();
            currentStep++;
            lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_1"));
            overallProgressBar.setValue(currentStep);

            String val, tmp;

            // Boards at 40000 or above are treated as MRC2, and the bundled version is checked
            // before the reboot; unlike the older-board branch, FW_VER_BOARD is not compared with
            // it, so the flash goes ahead even when versions match.
            if (FW_VER_BOARD >= 40000) {
                BIOS_BOARD = "MRC2";

                String url = "/bin/" + Loader.folder + "/" + BIOS_BOARD + "_" + DISPLAY_TYPE + "/config.properties";
                tmp = Utils.getMotorVersion(url, false);
                lblMotorOnline.setText(tmp);

                int FW_VER_LOADER = Utils.cleanVersion(tmp);
                // A negative cleanVersion means the bundled config could not be read; the run ends
                // with an error and the pinger restarts.
                if (FW_VER_LOADER < 0) {
                    JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.no_update"), "Warning", JOptionPane.WARNING_MESSAGE);
                    startPinger();
                    btnUpload.setEnabled(true);
                    menuItemRecoveryMotor.setEnabled(true);
                    menuItemRecoveryDisplay.setEnabled(true);
                    menuItemRecoveryMotor.setSelected(false);
                    configureSteps();
                    UPDATE_FINISHED_MOTOR = true;
                    UPDATE_FINISHED_WITH_ERROR = true;
                    return;
                }

                try {

                    // Reboot, close the port, then let a new pinger reopen it; ON_BIOS is cleared
                    // first so only a fresh bios reply ends the wait, and SKIP_CHECK_VERSION keeps
                    // the pinger off the display and BLE reads.
                    if (!ON_BIOS) {
                        Thread.sleep(100);
                        Serial.sendReboot();
                        Thread.sleep(250);
                        try {
                            Serial.closeConnection();
                        } catch (Exception eSerClose) {
                        }
                        Thread.sleep(100);

                        SKIP_CHECK_VERSION = true;
                        ON_BIOS = false;
                        startPinger();

                        firmwareRetry = 150;
                        // Polls ON_BIOS every 100 ms for up to 150 passes, about 15 s; the pinger
                        // is stopped as soon as the bios answers so the worker gets the port.
                        do {
                            if (ON_BIOS) {
                                stopPinger();
                                break;
                            }
                            Thread.sleep(100);
                        } while (--firmwareRetry > 0);

                        // The countdown reaching 0 means the bios never answered; controls are
                        // restored and the step ends with an error.
                        if (firmwareRetry <= 0) {
                            JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.no_bios"), "Error", JOptionPane.WARNING_MESSAGE);
                            btnUpload.setEnabled(true);
                            menuItemRecoveryMotor.setEnabled(true);
                            menuItemRecoveryDisplay.setEnabled(true);
                            if (menuItemRecoveryMotor.isSelected()) {
                                menuItemRecoveryMotor.setSelected(false);
                                configureSteps();
                            }
                            UPDATE_FINISHED_MOTOR = true;
                            UPDATE_FINISHED_WITH_ERROR = true;
                            return;
                        }
                    } else {
                        // Already in the bios on a normal run, the user is told to switch the bike
                        // on, since the normal path needs the application running.
                        JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.turn_on_bike"), "Warning", JOptionPane.WARNING_MESSAGE);
                        startPinger();
                        btnUpload.setEnabled(true);
                        menuItemRecoveryMotor.setEnabled(true);
                        menuItemRecoveryDisplay.setEnabled(true);
                        if (menuItemRecoveryMotor.isSelected()) {
                            menuItemRecoveryMotor.setSelected(false);
                            configureSteps();
                        }
                        UPDATE_FINISHED_MOTOR = true;
                        UPDATE_FINISHED_WITH_ERROR = true;
                        return;
                    }
                } catch (Exception e) {
                }
                motorUpdateWorker = new SerialMotorUpdater();
                motorUpdateWorker.execute();

            } else {

                // Only boards strictly between 25500 and 27700 have their odometer saved before
                // the flash, e.g. 26000 is saved and 27700 is not.
                if (FW_VER_BOARD > 25500 && FW_VER_BOARD < 27700) {
                    try {
                        val = null;
                        if (Serial.sendReadVarString("odometer[m]")) {
                            DataPacket sp = Serial.getSerialResponse((byte) 22, 200L);
                            if (sp != null) {
                                tmp = new String(sp.data);
                                tmp = tmp.replace("odometer[m]", "").trim().toUpperCase();
                                val = tmp;
                            }
                            this.odometer = new Value("odometer[m]", val);
                        }
                    } catch (Exception e) {
                    }
                }

                try {
                    if (!ON_BIOS) {

                        Serial.sendReboot();
                        Thread.sleep(250);
                        try {
                            Serial.closeConnection();
                        } catch (Exception eSerClose) {
                        }
                        Thread.sleep(100);

                        SKIP_CHECK_VERSION = true;
                        ON_BIOS = false;
                        startPinger();

                        firmwareRetry = 150;
                        // After the bios answers, FWVer is read again and, if it contains BIOS,
                        // the text before the first '-' becomes BIOS_BOARD, e.g. a reply of the
                        // form X-Y gives X.
                        do {
                            if (ON_BIOS) {
                                stopPinger();
                                Serial.sendReadVarString("FWVer");
                                DataPacket sp = Serial.getSerialResponse((byte) 22, 200L);
                                if (sp != null) {
                                    tmp = new String(sp.data);
                                    tmp = tmp.replace("FWVer", "").trim().toUpperCase();
                                    if (tmp.toUpperCase().contains("BIOS")) {
                                        BIOS_BOARD = tmp.substring(0, tmp.indexOf("-"));
                                    }
                                }
                                break;
                            }
                            Thread.sleep(100);
                        } while (--firmwareRetry > 0);

                        if (firmwareRetry <= 0) {
                            JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.no_bios"), "Error", JOptionPane.WARNING_MESSAGE);
                            btnUpload.setEnabled(true);
                            menuItemRecoveryMotor.setEnabled(true);
                            menuItemRecoveryDisplay.setEnabled(true);
                            menuItemRecoveryMotor.setSelected(false);
                            configureSteps();
                            UPDATE_FINISHED_MOTOR = true;
                            UPDATE_FINISHED_WITH_ERROR = true;
                            return;
                        }
                    } else {
                        JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.turn_on_bike"), "Warning", JOptionPane.WARNING_MESSAGE);
                        startPinger();
                        btnUpload.setEnabled(true);
                        menuItemRecoveryMotor.setEnabled(true);
                        menuItemRecoveryDisplay.setEnabled(true);
                        menuItemRecoveryMotor.setSelected(false);
                        configureSteps();
                        UPDATE_FINISHED_MOTOR = true;
                        UPDATE_FINISHED_WITH_ERROR = true;
                        return;
                    }
                } catch (Exception e) {
                }

                // When the types are still unknown they are derived from the board: MRC1 gives
                // display 0 and motor 0, MRC2 gives display 1; other boards leave them at -1.
                if (DISPLAY_TYPE < 0) {
                    switch (BIOS_BOARD) {
                        case "MRC1": {
                            DISPLAY_TYPE = 0;
                            break;
                        }
                        case "MRC2": {
                            DISPLAY_TYPE = 1;
                            break;
                        }
                    }
                }

                if (MOTOR_TYPE < 0) {
                    switch (BIOS_BOARD) {
                        case "MRC1": {
                            MOTOR_TYPE = 0;
                            break;
                        }
                    }
                }

                String url = "/bin/" + Loader.folder + "/" + BIOS_BOARD + "_" + DISPLAY_TYPE + "/config.properties";
                tmp = Utils.getMotorVersion(url, false);
                lblMotorOnline.setText(tmp);

                // Same readability check as the newer-board branch, now using the path built from
                // the bios board name.
                int FW_VER_LOADER = Utils.cleanVersion(tmp);
                if (FW_VER_LOADER < 0) {
                    JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.no_update"), "Warning", JOptionPane.WARNING_MESSAGE);
                    startPinger();
                    btnUpload.setEnabled(true);
                    menuItemRecoveryMotor.setEnabled(true);
                    menuItemRecoveryDisplay.setEnabled(true);
                    if (menuItemRecoveryMotor.isSelected()) {
                        menuItemRecoveryMotor.setSelected(false);
                        configureSteps();
                    }
                    UPDATE_FINISHED_MOTOR = true;
                    UPDATE_FINISHED_WITH_ERROR = true;
                    return;
                }

                // A board already at or above the bundled version finishes the motor step without
                // flashing and without an error.
                if (FW_VER_BOARD >= FW_VER_LOADER) {
                    UPDATE_FINISHED_MOTOR = true;
                    return;
                }

                motorUpdateWorker = new SerialMotorUpdater();
                motorUpdateWorker.execute();
            }
        } else {

            // Recovery requires the bios; otherwise the item is unticked and the step ends with an
            // error.
            if (!ON_BIOS) {
                menuItemRecoveryMotor.setSelected(false);
                JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.update.recovery_bios"), "Info", JOptionPane.WARNING_MESSAGE);
                UPDATE_FINISHED_MOTOR = true;
                UPDATE_FINISHED_WITH_ERROR = true;
                return;
            }

            // Marks motor recovery for configureSteps and for the final message in UpdateManager,
            // then starts the worker with no reboot since the board is already in its bios.
            UPDATE_RECOVERY_MOTOR = true;
            btnUpload.setEnabled(false);
            menuItemRecoveryMotor.setEnabled(false);
            menuItemRecoveryDisplay.setEnabled(false);
            stopPinger();
            motorUpdateWorker = new SerialMotorUpdater();
            motorUpdateWorker.execute();
        }
    }

    /**
     * Azioni per mostrare il pannello.
     */
    @Override
    public void showData() {
        // Makes the recovery menu available and starts polling; clearData undoes both.
        MainForm.menuRecovery.setVisible(true);
        startPinger();
    }

    /**
     * Azioni per ripulire il pannello prima di uscire e resettare i campi.
     */
    @Override
    public void clearData() {
        // The pinger is stopped before the reset so it does not refill labels while they are being
        // cleared; DISPLAY_TYPE, MOTOR_TYPE, FW_VER_BOARD and the other static device values are
        // left as they are.
        stopPinger();
        resetPanel();
        ON_BIOS = false;
        ON_RECOVERY = false;
        ON_UPDATE = false;
        UPDATE_RECOVERY_MOTOR = false;
        UPDATE_RECOVERY_DISPLAY = false;
        UPDATE_RECOVERY_BLE = false;
        UPDATE_FINISHED_MOTOR = false;
        UPDATE_FINISHED_DISPLAY = false;
        UPDATE_FINISHED_BLE_CORE = false;
        UPDATE_FINISHED_BLE_APP = false;
        UPDATE_FINISHED_WITH_ERROR = false;
        MainForm.menuRecovery.setVisible(false);
    }

    /**
     * Background loop that owns the serial link whenever no update runs: every 100 ms it opens the
     * port if needed, reads the firmware, motor and display variables, and outside updates decides
     * versions, icons, flags and menu visibility.
     */
    private class SerialHardwarePinger extends SwingWorker<Void, Void> {

        @Override
        protected Void doInBackground() throws Exception {
            Thread.currentThread().setName(getClass().getName());
            overallProgressBar.setStringPainted(false);
            overallProgressBar.setString("");
            uploadProgressBar.setStringPainted(false);
            uploadProgressBar.setString("");

            // A new pinger starts assuming neither bios nor firmware until the first reply
            // arrives.
            ON_BIOS = false;
            firmwareDetected = false;

            while (true) {

                // Exit path used by stopPinger; cancel marks the worker cancelled at once, so the
                // loop normally ends without sleeping and the method returns.
                if (!ENABLE_PING) {
                    cancel(true);
                    while (!isCancelled()) {
                        Thread.sleep(10);
                    }
                    return null;
                }

                try {

                    Thread.sleep(100);

                    // With the port closed, only the configured port name is opened, and only if
                    // the system lists it; a failed open clears the Local cells. Either way the
                    // pass ends, so reads start on the next pass.
                    if (!Serial.isOpened()) {

                        ON_BIOS = false;
                        firmwareDetected = false;

                        for (int i = 0; i < SerialPortList.getPortNames().length; i++) {
                            if (SerialPortList.getPortNames()[i].equalsIgnoreCase(MainForm.SERIAL_PORT_NAME)) {
                                try {
                                    Serial.openConnection(MainForm.SERIAL_PORT_NAME, SerialPort.BAUDRATE_115200);
                                    break;
                                } catch (Exception e) {
                                    lblMotorLocal.setText("");
                                    lblDisplayLocal.setText("");
                                    lblBleCoreLocal.setText("");
                                    lblBleAppLocal.setText("");
                                    Serial.closeConnection();
                                    break;
                                }
                            }
                        }
                        continue;
                    }

                    DataPacket sp = null;
                    String tmp;

                    // Both receive indexes of Serial are zeroed before each round of requests; the
                    // display worker does the same before each packet.
                    Serial.rxIn = Serial.rxOut = 0;

                    // A failed send closes the port so the next pass reopens it.
                    if (!Serial.sendReadVarString("FWVer")) {
                        Serial.closeConnection();
                        continue;
                    }

                    // Each read waits up to 200 ms for a reply of type 22 and strips the variable
                    // name from the text.
                    sp = Serial.getSerialResponse((byte) 22, 200L);
                    if (sp != null) {
                        tmp = new String(sp.data);
                        tmp = tmp.replace("FWVer", "").trim().toUpperCase();
                        fwVer = tmp;
                    }

                    if (!Serial.sendReadVarString("motorType")) {
                        Serial.closeConnection();
                        continue;
                    }

                    sp = null;
                    sp = Serial.getSerialResponse((byte) 22, 200L);
                    if (sp != null) {
                        tmp = new String(sp.data);
                        tmp = tmp.replace("motorType", "").trim().toUpperCase();
                        // Non-numeric text makes parseInt throw; the catch at the end of the pass
                        // prints it and the pass goes on to the Next and icon updates.
                        MOTOR_TYPE = Integer.parseInt(tmp);
                    }

                    sp = null;
                    if (!Serial.sendReadVarString("PoliniDisplay")) {
                        Serial.closeConnection();
                        continue;
                    }

                    sp = Serial.getSerialResponse((byte) 22, 200L);
                    if (sp != null) {
                        tmp = new String(sp.data);
                        tmp = tmp.replace("PoliniDisplay", "").trim().toUpperCase();
                        DISPLAY_TYPE = Integer.parseInt(tmp);
                    }

                    if (DISPLAY_TYPE < 0) {
                        DISPLAY_TYPE = 0;
                    }

                    // During an update only bios and firmware detection is refreshed; the motor
                    // worker's wait loops depend on exactly these two values.
                    if (ON_UPDATE) {

                        firmwareDetected = (fwVer != null);
                        if (firmwareDetected) {
                            ON_BIOS = fwVer.toUpperCase().contains("BIOS");
                        }
                        continue;

                    } else {

                        // No firmware string yet: Local cells are cleared, upload is disabled and
                        // the port is closed so the next pass starts clean.
                        if (fwVer == null) {
                            firmwareDetected = false;
                            lblMotorLocal.setText("");
                            lblDisplayLocal.setText("");
                            lblBleCoreLocal.setText("");
                            lblBleAppLocal.setText("");
                            btnUpload.setEnabled(false);
                            Serial.closeConnection();
                            continue;
                        }

                        firmwareDetected = true;
                        ON_BIOS = fwVer.toUpperCase().contains("BIOS");
                        // Application firmware is recognized by an EP3 or RM prefix, and the text
                        // after the first '-' is taken as its version, e.g. a reply of the form
                        // EP3-X shows X in lblMotorLocal.
                        if (fwVer.toUpperCase().startsWith("EP3") || fwVer.toUpperCase().startsWith("RM")) {
                            tmp = null;
                            tmp = fwVer.substring(fwVer.indexOf("-") + 1);
                            FW_VER_BOARD = Utils.cleanVersion(tmp);
                            lblMotorLocal.setText(tmp);

                            String boardType = "";

                            // From 46500 the MRC2_ folder prefix is used and the option and BLE
                            // recovery items follow DISPLAY_TYPE; below it a warning is shown on
                            // every pass that reaches here, and, being modal, it holds the pinger
                            // until closed.
                            if (FW_VER_BOARD >= 46500) {
                                boardType = "MRC2_";
                                MainForm.menuOptions.setVisible((DISPLAY_TYPE != 1));
                                menuItemUpgrade.setVisible((DISPLAY_TYPE == 0 && FW_VER_BOARD >= 46502));
                                menuItemDowngrade.setVisible((DISPLAY_TYPE == 2 && FW_VER_BOARD >= 46502));
                                menuItemRecoveryBle.setVisible(DISPLAY_TYPE == 1);
                            } else {
                                JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.update.3XX"), "Warning", JOptionPane.WARNING_MESSAGE);
                            }

                            // With an empty board type the path loses its prefix, e.g.
                            // DISPLAY_TYPE 1 gives /bin/<folder>/1/config.properties.
                            String url = "/bin/" + Loader.folder + "/" + boardType + DISPLAY_TYPE + "/config.properties";
                            lblMotorOnline.setText(Utils.getMotorVersion(url, false));
                            int FW_VER_LOADER = Utils.cleanVersion(lblMotorOnline.getText());

                            // A display value of 1 or more means a display is attached, so display
                            // and, for value 1, BLE versions are read; value 0 takes the
                            // motor-only branch.
                            if (DISPLAY_TYPE >= 1) {

                                if (!SKIP_CHECK_VERSION) {

                                    try {
                                        sp = null;
                                        if (!Serial.sendReadVarString("displayFw")) {
                                            Serial.closeConnection();
                                            continue;
                                        }
                                        sp = Serial.getSerialResponse((byte) 22, 200L);
                                        if (sp != null) {
                                            tmp = new String(sp.data);
                                            tmp = tmp.replace("displayFw", "").trim().toUpperCase();
                                            // An empty, missing or failing reply becomes the
                                            // placeholder 1.00.00, so the comparison below always
                                            // has text to work with.
                                            if (tmp.equals("")) {
                                                lblDisplayLocal.setText("1.00.00");
                                            } else {
                                                lblDisplayLocal.setText(tmp);
                                            }
                                        } else {
                                            lblDisplayLocal.setText("1.00.00");
                                        }
                                    } catch (Exception eVer) {
                                        lblDisplayLocal.setText("1.00.00");
                                    }

                                    try {
                                        sp = null;
                                        if (!Serial.sendReadVarString("displayFamily")) {
                                            Serial.closeConnection();
                                            continue;
                                        }
                                        sp = Serial.getSerialResponse((byte) 22, 200L);
                                        if (sp != null) {
                                            tmp = new String(sp.data);
                                            tmp = tmp.replace("displayFamily", "").trim().toUpperCase();
                                            tmp = tmp.trim();
                                            DISPLAY_FAMILY = Integer.parseInt(tmp);
                                        }
                                    } catch (Exception eFamily) {
                                        DISPLAY_FAMILY = -1;
                                    }

                                    if (!lblDisplayLocal.getText().equals("")) {
                                        sp = null;
                                    }

                                    String displayFilename = "display.txt";
                                    if (DISPLAY_FAMILY >= 2) {
                                        displayFilename = "displayV" + DISPLAY_FAMILY + ".txt";
                                    }
                                    if (DISPLAY_TYPE == 2) {
                                        displayFilename = "displayV3.txt";
                                    }

                                    // currVerDisplay is computed before the label is replaced, so
                                    // an unreadable version still compares with its own negative
                                    // number.
                                    int currVerDisplay = Utils.cleanVersion(lblDisplayLocal.getText());
                                    if (currVerDisplay < 0) {
                                        lblDisplayLocal.setText("1.00.00");
                                    }
                                    int lastVerDisplay = Utils.cleanVersion(getDisplayVersion(displayFilename));

                                    if (FW_VER_BOARD >= FW_VER_LOADER) {
                                        lblMotorStatus.setIcon(passIcon);
                                        UPDATE_MOTOR = false;
                                    } else {
                                        lblMotorStatus.setIcon(uploadIcon);
                                        UPDATE_MOTOR = true;
                                    }

                                    // An unreadable family marks the display as failed with
                                    // "-----" online and no update, since no file can be chosen
                                    // for it.
                                    if (DISPLAY_FAMILY == -1) {
                                        lblDisplayStatus.setIcon(failIcon);
                                        lblDisplayOnline.setText("-----");
                                        UPDATE_DISPLAY = false;
                                    } else if (currVerDisplay >= lastVerDisplay) {
                                        lblDisplayStatus.setIcon(passIcon);
                                        UPDATE_DISPLAY = false;
                                    } else {
                                        lblDisplayStatus.setIcon(uploadIcon);
                                        UPDATE_DISPLAY = true;
                                    }

                                    // Value 1 adds the BLE rows; if cd.btEnabled reads 0 it is
                                    // written as 1 and the pass ends early, so versions are read
                                    // on a later pass, with placeholders set when the write gets
                                    // no reply.
                                    if (DISPLAY_TYPE == 1) {
                                        sp = null;
                                        if (!Serial.sendReadVarString("cd.btEnabled")) {
                                            Serial.closeConnection();
                                            continue;
                                        }
                                        sp = Serial.getSerialResponse((byte) 22, 200L);
                                        if (sp != null) {
                                            tmp = new String(sp.data);
                                            tmp = tmp.replace("cd.btEnabled", "").trim().toUpperCase();
                                            tmp = tmp.trim();
                                            int bt = Integer.parseInt(tmp);

                                            if (bt == 0) {
                                                sp = null;
                                                if (!Serial.sendWriteVarString("cd.btEnabled", "1")) {
                                                    Serial.closeConnection();
                                                    continue;
                                                }
                                                sp = Serial.getSerialResponse((byte) 2, 200L);
                                                if (sp == null) {
                                                    lblBleAppLocal.setText("1.00.00");
                                                    lblBleCoreLocal.setText("1.00.00.00");
                                                }
                                                continue;
                                            }
                                        }

                                        sp = null;
                                        if (!Serial.sendReadVarString("btVersion")) {
                                            Serial.closeConnection();
                                            continue;
                                        }
                                        sp = Serial.getSerialResponse((byte) 22, 200L);
                                        if (sp != null) {
                                            tmp = new String(sp.data);
                                            tmp = tmp.replace("btVersion", "").trim().toUpperCase();
                                            tmp = tmp.trim();
                                            if (tmp.equals("")) {
                                                lblBleCoreLocal.setText("1.00.00.00");
                                            } else {
                                                lblBleCoreLocal.setText(tmp);
                                            }
                                        }

                                        sp = null;
                                        if (!Serial.sendReadVarString("btFwVer")) {
                                            Serial.closeConnection();
                                            continue;
                                        }
                                        sp = Serial.getSerialResponse((byte) 22, 200L);
                                        if (sp != null) {
                                            tmp = new String(sp.data);
                                            tmp = tmp.replace("btFwVer", "").trim().toUpperCase();
                                            tmp = tmp.trim();
                                            if (tmp.equals("")) {
                                                lblBleAppLocal.setText("1.00.00");
                                            } else {
                                                lblBleAppLocal.setText(tmp);
                                            }
                                        }

                                        // As with the display, both numbers are taken before any
                                        // placeholder replaces the label text.
                                        int currVerBleCore = Utils.cleanVersion(lblBleCoreLocal.getText());
                                        if (currVerBleCore < 0) {
                                            lblBleCoreLocal.setText("1.00.00.00");
                                        }

                                        int lastVerBleCore = Utils.cleanVersion(getBleCoreVersion());
                                        int currVerBleApp = Utils.cleanVersion(lblBleAppLocal.getText());
                                        if (currVerBleApp < 0) {
                                            lblBleAppLocal.setText("1.00.00");
                                        }
                                        int lastVerBleApp = Utils.cleanVersion(getBleAppVersion());

                                        // An older BLE core makes both core and app update; with
                                        // the core current, the app is decided on its own version.
                                        if (currVerBleCore >= lastVerBleCore) {

                                            lblBleCoreStatus.setIcon(passIcon);
                                            UPDATE_BLE_CORE = false;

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

                                        configureSteps();

                                    } else {

                                        // Display values of 2 or more have no BLE module, so the
                                        // BLE rows and item are hidden and their flags cleared;
                                        // with nothing left to update an info dialog appears on
                                        // each such pass.
                                        menuItemRecoveryBle.setVisible(false);

                                        lblBleCore.setVisible(false);
                                        lblBleCoreLocal.setVisible(false);
                                        lblBleCoreOnline.setVisible(false);
                                        lblBleCoreStatus.setVisible(false);

                                        lblBleApp.setVisible(false);
                                        lblBleAppLocal.setVisible(false);
                                        lblBleAppOnline.setVisible(false);
                                        lblBleAppStatus.setVisible(false);

                                        UPDATE_BLE_CORE = false;
                                        UPDATE_BLE_APP = false;

                                        if (!UPDATE_MOTOR && !UPDATE_DISPLAY) {
                                            JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.update.minor_version"), "Info", JOptionPane.INFORMATION_MESSAGE);
                                        }
                                    }
                                }
                            } else {

                                // Motor-only branch: display and BLE rows are hidden and their
                                // flags cleared; the motor cell is pass when FW_VER_BOARD is at or
                                // above the bundled version, otherwise upload.
                                menuItemRecoveryDisplay.setVisible(false);

                                if (!ON_UPDATE) {
                                    if (FW_VER_BOARD >= FW_VER_LOADER) {
                                        if (DISPLAY_TYPE >= 2 || DISPLAY_TYPE == 0) {

                                            lblMotorStatus.setIcon(passIcon);
                                            UPDATE_MOTOR = false;

                                            lblDisplay.setVisible(false);
                                            lblDisplayLocal.setVisible(false);
                                            lblDisplayOnline.setVisible(false);
                                            lblDisplayStatus.setVisible(false);

                                            lblBleCore.setVisible(false);
                                            lblBleCoreLocal.setVisible(false);
                                            lblBleCoreOnline.setVisible(false);
                                            lblBleCoreStatus.setVisible(false);

                                            lblBleApp.setVisible(false);
                                            lblBleAppLocal.setVisible(false);
                                            lblBleAppOnline.setVisible(false);
                                            lblBleAppStatus.setVisible(false);

                                            if (DISPLAY_TYPE >= 2) {
                                                JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.update.minor_version"), "Info", JOptionPane.INFORMATION_MESSAGE);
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

                                lblDisplay.setVisible(false);
                                lblDisplayLocal.setVisible(false);
                                lblDisplayOnline.setVisible(false);
                                lblDisplayStatus.setVisible(false);

                                lblBleCore.setVisible(false);
                                lblBleCoreLocal.setVisible(false);
                                lblBleCoreOnline.setVisible(false);
                                lblBleCoreStatus.setVisible(false);

                                lblBleApp.setVisible(false);
                                lblBleAppLocal.setVisible(false);
                                lblBleAppOnline.setVisible(false);
                                lblBleAppStatus.setVisible(false);
                            }
                        } else if (fwVer.toUpperCase().contains("BIOS")) {
                            tmp = fwVer.substring(0, fwVer.indexOf("-"));
                            BIOS_BOARD = tmp;
                            lblMotorLocal.setText(fwVer);
                            if (!SKIP_CHECK_VERSION) {
                                menuItemRecoveryDisplay.setVisible(false);
                                menuItemRecoveryBle.setVisible(false);
                            }
                            if (!ON_UPDATE) {
                                UPDATE_MOTOR = false;
                                UPDATE_DISPLAY = false;
                                UPDATE_BLE_CORE = false;
                                UPDATE_BLE_APP = false;
                                // The bios warning is shown only on the first bios pass of the
                                // panel's lifetime.
                                if (first) {
                                    JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.update.turn_on_bike"), "Warning", JOptionPane.WARNING_MESSAGE);
                                }
                            }
                            first = false;
                        }

                        lblDisplayLocal.setText(lblDisplayLocal.getText());
                        menuItemRecoveryDisplay.setEnabled(true);
                        // Upload is enabled only when at least one status cell is not the pass
                        // icon.
                        btnUpload.setEnabled(!isAllUploadStatusPassed());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Next is disabled while the device reports a display version older than 2.01.33;
                // update passes never reach this line because they end earlier.
                btnNext.setEnabled(!isDisplayMinorThanVersion("2.01.33"));

                // Outside the bios, setPassIcon overrides every icon set earlier in the pass,
                // including the display fail icon.
                if (!ON_BIOS) {
                    setPassIcon();
                }

            }
        }
    }

    /**
     * Flashes the motor board and then waits for the application to come back; it implements
     * MotorUpdater so the MicroLoader can report block progress through printMessage.
     */
    public class SerialMotorUpdater extends SwingWorker<Void, Void> implements MotorUpdater {

        @Override
        protected Void doInBackground() throws Exception {
            Thread.currentThread().setName(getClass().getName());
            InputStream binInputStream;
            InputStream rulesInputStream;
            InputStream parametersInput = null;

            SKIP_CHECK_VERSION = true;

            btnUpload.setEnabled(false);
            menuItemRecoveryMotor.setEnabled(false);
            menuItemRecoveryDisplay.setEnabled(false);
            currentStep++;
            lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_2"));
            overallProgressBar.setValue(currentStep);

            try {
                String remoteUrl = null;
                String rulesUrl = null;
                // Recovery images come from /bin/RM/<BIOS_BOARD>/, normal images from
                // /bin/<folder>/<BIOS_BOARD>_<DISPLAY_TYPE>/; both need a binary and its rules
                // file.
                if (menuItemRecoveryMotor.isSelected()) {
                    remoteUrl = "/bin/RM/" + BIOS_BOARD + "/rm_micro_XMC4400.bin";
                    rulesUrl = "/bin/RM/" + BIOS_BOARD + "/rules.properties";
                } else {
                    remoteUrl = "/bin/" + Loader.folder + "/" + BIOS_BOARD + "_" + DISPLAY_TYPE + "/micro_XMC4400.bin";
                    rulesUrl = "/bin/" + Loader.folder + "/" + BIOS_BOARD + "_" + DISPLAY_TYPE + "/rules.properties";
                }

                binInputStream = Utils.getInputStreamContent(remoteUrl, false);
                if (binInputStream == null) {
                    throw new IOException("bin not found");
                }
                rulesInputStream = Utils.getInputStreamContent(rulesUrl, false);
                if (rulesInputStream == null) {
                    throw new IOException("rules not found");
                }
                ml = new MicroLoader(binInputStream);
                ml.loadRules(rulesInputStream);
            } catch (IOException ioe) {
                stopUpdate(Loader.messageBundle.getString("loader.update.no_firmware"));
                return null;
            } catch (CheckSumException cse) {
                stopUpdate(Loader.messageBundle.getString("loader.update.wrong_checksum"));
                return null;
            }

            String contentUrl = null;
            String defaultUrl = null;
            // The localized changelog name comes from the default locale, e.g. it-IT gives
            // changelog_it_IT.txt; the unlocalized changelog.txt path is passed alongside it.
            String changeLogName = "changelog_" + Locale.forLanguageTag(Locale.getDefault().toLanguageTag()) + ".txt";
            if (menuItemRecoveryMotor.isSelected()) {
                contentUrl = "/bin/RM/" + BIOS_BOARD + "/CHANGELOG/" + changeLogName;
                defaultUrl = "/bin/RM/" + BIOS_BOARD + "/CHANGELOG/" + "changelog.txt";
            } else {
                contentUrl = "/bin/" + Loader.folder + "/" + BIOS_BOARD + "_" + DISPLAY_TYPE + "/CHANGELOG/" + changeLogName;
                defaultUrl = "/bin/" + Loader.folder + "/" + BIOS_BOARD + "_" + DISPLAY_TYPE + "/CHANGELOG/" + "changelog.txt";
            }

            changeLogForm.showContent(contentUrl, defaultUrl);

            String url = null;

            if (!menuItemRecoveryMotor.isSelected()) {

                currentStep++;
                lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_3"));
                overallProgressBar.setValue(currentStep);

                // E.g. board MRC2, MOTOR_TYPE 0 and DISPLAY_TYPE 1 give
                // /bin/<folder>/MRC2_1/parameters01.bin; the stream stays open until the parameter
                // writer reads it.
                url = "/bin/" + Loader.folder + "/" + BIOS_BOARD + "_" + DISPLAY_TYPE + "/parameters" + MOTOR_TYPE + DISPLAY_TYPE + ".bin";

                parametersInput = Utils.getInputStreamContent(url, false);
                if (parametersInput == null) {
                    stopUpdate(Loader.messageBundle.getString("loader.update.file_not_found"));
                    return null;
                }

            } else {
                // In recovery only MRC1 loads a recovery parameter file; other boards leave
                // parametersInput null and skip the parameter step later.
                switch (BIOS_BOARD) {
                    case "MRC1": {
                        currentStep++;
                        lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_3"));
                        overallProgressBar.setValue(currentStep);
                        url = "/bin/RM/" + BIOS_BOARD + "/recovery.bin";
                        parametersInput = Utils.getInputStreamContent(url, false);
                        if (parametersInput == null) {
                            stopUpdate(Loader.messageBundle.getString("loader.update.file_not_found"));
                            return null;
                        }
                        break;
                    }
                }
            }

            currentStep++;
            lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_4"));
            overallProgressBar.setValue(currentStep);

            Header h = null;
            int checkRetry = 0;
            // Up to five hardware checks: after the fifth null, ++checkRetry becomes 5 and the
            // loop ends.
            do {
                h = ml.checkForHardare();
            } while (h == null && ++checkRetry < 5);

            if (h != null) {
                if (menuItemRecoveryMotor.isSelected()) {
                    uploadProgressBar.setString(Loader.messageBundle.getString("loader.update.uploading_recovery"));
                } else {
                    uploadProgressBar.setString(Loader.messageBundle.getString("loader.update.uploading_firmware"));
                }
            } else {
                // Without hardware the port is closed and reopened before stopping, so the
                // restarted pinger finds it ready.
                Serial.closeConnection();
                Thread.sleep(100);
                Serial.openConnection(MainForm.SERIAL_PORT_NAME, SerialPort.BAUDRATE_115200);
                Thread.sleep(500);
                stopUpdate(Loader.messageBundle.getString("loader.update.no_hardware"));
                return null;
            }

            MicroDescriptor md = ml.getMicroDescriptor(h.getMicroVersion());
            String msg = "";
            if (md != null) {
                if (ml.checkRules(h)) {
                    uploadProgressBar.setValue(0);
                    uploadProgressBar.setMaximum(md.getDataSerial().size());
                    // The maximum is the number of serial data blocks; serialUpdateFirmwareBios
                    // reports each block through printMessage and returns a message that is
                    // compared with the localized success text below.
                    msg = ml.serialUpdateFirmwareBios(md, this);
                } else {
                    msg = Loader.messageBundle.getString("loader.update.firmware_not_valid");
                }
            } else {
                stopUpdate(Loader.messageBundle.getString("loader.update.no_firmware"));
                return null;
            }

            firmwareDetected = false;
            uploadProgressBar.setValue(0);
            Thread.sleep(1000);

            if (!msg.equals(Loader.messageBundle.getString("loader.update.success"))) {
                stopUpdate(msg);
                return null;
            }
            currentStep++;
            lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_5"));
            overallProgressBar.setValue(currentStep);

            // The jump flag is set and the jump sent, each followed by a purge and 500 ms; then
            // the port is closed and 6 s pass before a new pinger starts looking for the
            // application.
            Serial.sendSetJumpFlag((byte) 1);
            Serial.purge();
            Thread.sleep(500);
            Serial.sendJumpToApplication();
            Serial.purge();
            Thread.sleep(500);

            try {
                Serial.closeConnection();
                Thread.sleep(500);
            } catch (Exception eSerClose) {
            }
            Thread.sleep(6000);

            startPinger();
            Thread.sleep(100);

            // Waits up to 300 passes of 100 ms, about 30 s, for any firmware; then up to 50 passes
            // of 100 ms, about 5 s, for an EP3 or RM application string.
            firmwareRetry = 300;
            do {
                if (firmwareDetected) {

                    int count = 50;
                    while (count > 0) {
                        Thread.sleep(100);
                        if (fwVer != null && (fwVer.startsWith("EP3") || fwVer.startsWith("RM"))) {
                            break;
                        }
                        count--;
                    }

                    if (count <= 0) {
                        stopUpdate(Loader.messageBundle.getString("loader.update.bike"));
                        return null;
                    }

                    // The pinger is stopped again so the parameter writer gets the port, and
                    // version checks are allowed again.
                    stopPinger();
                    SKIP_CHECK_VERSION = false;

                    if (!menuItemRecoveryMotor.isSelected()) {

                        // Two steps are counted here, one for the application restart and one for
                        // the parameter step.
                        currentStep++;
                        currentStep++;
                        lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_6"));
                        overallProgressBar.setValue(currentStep);
                        uploadProgressBar.setValue(0);
                        uploadProgressBar.setString(Loader.messageBundle.getString("loader.update.uploading_parameters"));
                        databaseWorker = new SerialDatabaseStringWriter(parametersInput);
                        databaseWorker.execute();

                    } else {

                        boolean enableParameters = false;

                        switch (BIOS_BOARD) {
                            case "MRC1": {
                                enableParameters = true;
                                break;
                            }
                        }

                        if (enableParameters) {
                            currentStep++;
                            lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_5"));
                            overallProgressBar.setValue(currentStep);
                            uploadProgressBar.setValue(0);
                            uploadProgressBar.setString(Loader.messageBundle.getString("loader.update.uploading_recobery_parameters"));
                            databaseWorker = new SerialDatabaseStringWriter(parametersInput);
                            databaseWorker.execute();
                        } else {
                            btnUpload.setEnabled(true);
                            menuItemRecoveryMotor.setEnabled(true);
                            if (menuItemRecoveryMotor.isSelected()) {
                                menuItemRecoveryMotor.setSelected(false);
                                configureSteps();
                            }
                            menuItemRecoveryDisplay.setEnabled(true);
                            Thread.sleep(25);
                            startPinger();
                            JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.update.success.recovery"), "Update status", JOptionPane.INFORMATION_MESSAGE);

                            btnUpload.setEnabled(false);
                            menuItemRecoveryMotor.setEnabled(false);
                            menuItemRecoveryDisplay.setEnabled(false);
                            serialMotorUpdate();
                        }
                    }
                    return null;
                }
                Thread.sleep(100);
            } while (--firmwareRetry > 0);
            stopUpdate(Loader.messageBundle.getString("loader.update.bike"));
            return null;
        }

        /**
         * Shows the cause, restores controls and shows a modal error; the error and finished flags
         * are set only after the dialog closes, so UpdateManager keeps blinking until then.
         */
        private void stopUpdate(String stopCause) {
            try {
                lblCurrentStep.setText(stopCause);
                Thread.sleep(100);
            } catch (InterruptedException eErr) {
            }
            btnUpload.setEnabled(true);
            menuItemRecoveryMotor.setEnabled(true);
            menuItemRecoveryDisplay.setEnabled(true);
            if (menuItemRecoveryMotor.isSelected()) {
                menuItemRecoveryMotor.setSelected(false);
                configureSteps();
            }
            JOptionPane.showMessageDialog(null, stopCause, "Error", JOptionPane.ERROR_MESSAGE);
            SKIP_CHECK_VERSION = false;
            UPDATE_FINISHED_WITH_ERROR = true;
            UPDATE_FINISHED_MOTOR = true;
            startPinger();
            cancel(true);
        }

        /**
         * Progress callback from MicroLoader; i is the number of blocks sent, against the maximum
         * set before the flash.
         */
        public void printMessage(int i) {
            uploadProgressBar.setValue(i);
        }
    }

    /**
     * Writes the decrypted parameter table to the device one variable at a time, then restores the
     * saved odometer and, in recovery, waits for the application and starts a normal motor update.
     */
    private class SerialDatabaseStringWriter extends SwingWorker<Void, Void> {
        private InputStream parameters;

        public SerialDatabaseStringWriter(InputStream parameters) {
            this.parameters = parameters;
        }

        @Override
        protected Void doInBackground() {
            Thread.currentThread().setName(getClass().getName());
            ValuesList vl = new ValuesList();
            String errorMessage = null;

            try {
                btnUpload.setEnabled(false);
                menuItemRecoveryMotor.setEnabled(false);
                menuItemRecoveryDisplay.setEnabled(false);
                // loadFromCryptedStream's result is the MD5 check; the stream is closed and
                // dropped either way once it returns.
                boolean md5 = vl.loadFromCryptedStream(parameters);
                parameters.close();
                parameters = null;

                if (!md5) {
                    errorMessage = Loader.messageBundle.getString("loader.update.md5");
                    btnUpload.setEnabled(true);
                    menuItemRecoveryMotor.setEnabled(true);
                    menuItemRecoveryDisplay.setEnabled(true);
                    if (menuItemRecoveryMotor.isSelected()) {
                        menuItemRecoveryMotor.setSelected(false);
                        configureSteps();
                    }
                    stopUpdate(errorMessage);
                    return null;
                }
            } catch (Exception ef) {
                if (errorMessage == null) {
                    errorMessage = Loader.messageBundle.getString("loader.update.error_file");
                }
                stopUpdate(errorMessage);
                return null;
            }

            try {
                uploadProgressBar.setMinimum(0);
                // The maximum is size - 1 because values are indexed from 0, e.g. 200 values give
                // maximum 199 and the last write fills the bar.
                uploadProgressBar.setMaximum(vl.getValuesSize() - 1);

                // sendOnDb(1) is sent three times, 100 ms apart, before any write.
                for (int i = 0; i < 3; i++) {
                    Serial.sendOnDb(1);
                    Thread.sleep(100);
                }

                currentStep++;
                lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_6"));

                // Each write must be answered with a type-2 reply within 200 ms; the first failure
                // stops the run, and values already written stay on the device.
                for (int i = 0; i < vl.getValuesSize(); i++) {
                    if (!Serial.sendWriteVarString(vl.getValueAt(i).getName(), vl.getValueAt(i).getValue())) {
                        stopUpdate(Loader.messageBundle.getString("loader.update.file_upload_error"));
                        return null;
                    }
                    DataPacket sp = Serial.getSerialResponse((byte) 2, 200L);
                    if (sp == null) {
                        stopUpdate(Loader.messageBundle.getString("loader.update.file_upload_error"));
                        return null;
                    }
                    uploadProgressBar.setValue(i);
                    Thread.sleep(10);
                }

                // The saved odometer is written back and six counters are set to 0; replies here
                // are read but not checked.
                if (odometer != null) {

                    Serial.sendWriteVarString(odometer.getName(), odometer.getValue());
                    Serial.getSerialResponse((byte) 2, 200L);

                    Serial.sendWriteVarString("odo_pas_0[m]", "0");
                    Serial.getSerialResponse((byte) 2, 200L);

                    Serial.sendWriteVarString("odo_pas_1[m]", "0");
                    Serial.getSerialResponse((byte) 2, 200L);

                    Serial.sendWriteVarString("odo_pas_2[m]", "0");
                    Serial.getSerialResponse((byte) 2, 200L);

                    Serial.sendWriteVarString("odo_pas_3[m]", "0");
                    Serial.getSerialResponse((byte) 2, 200L);

                    Serial.sendWriteVarString("odo_pas_4[m]", "0");
                    Serial.getSerialResponse((byte) 2, 200L);

                    Serial.sendWriteVarString("odo_pas_5[m]", "0");
                    Serial.getSerialResponse((byte) 2, 200L);

                }

                odometer = null;

                currentStep++;

                overallProgressBar.setValue(currentStep);
                lblCurrentStep.setText(Loader.messageBundle.getString("loader.update.upload_parameters_complete"));
                Thread.sleep(25);

                firmwareDetected = false;
                ON_BIOS = false;

                startPinger();
                Thread.sleep(100);

                // In recovery the application must come back again, up to about 30 s plus 5 s,
                // before a normal motor update starts after a 2 s pause.
                if (menuItemRecoveryMotor.isSelected()) {

                    firmwareRetry = 300;
                    do {
                        if (firmwareDetected) {

                            int count = 50;
                            while (count > 0) {
                                Thread.sleep(100);
                                if (fwVer.startsWith("EP3") || fwVer.startsWith("RM")) {
                                    break;
                                }
                                count--;
                            }

                            if (count <= 0) {
                                stopUpdate(Loader.messageBundle.getString("loader.update.bike"));
                                return null;
                            }

                            Thread.sleep(2000);
                            btnUpload.setEnabled(false);
                            menuItemRecoveryMotor.setEnabled(false);
                            menuItemRecoveryDisplay.setEnabled(false);
                            menuItemRecoveryMotor.setSelected(false);
                            configureSteps();
                            serialMotorUpdate();
                            return null;
                        }

                        Thread.sleep(100);

                    } while (--firmwareRetry > 0);
                    stopUpdate(Loader.messageBundle.getString("loader.update.bike"));
                    return null;
                }

                // Marks the motor step done without an error; UpdateManager's wait loop ends on
                // this flag.
                UPDATE_FINISHED_MOTOR = true;

            } catch (Exception e) {
                stopUpdate(Loader.messageBundle.getString("loader.update.file_upload_error"));
            }

            return null;
        }

        /**
         * Same stop sequence as the motor worker's stopUpdate, but with a one-second pause, and
         * the pinger restarts before the flags are set.
         */
        private void stopUpdate(String stopCause) {
            lblCurrentStep.setText(stopCause);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
            btnUpload.setEnabled(true);
            menuItemRecoveryMotor.setEnabled(true);
            menuItemRecoveryDisplay.setEnabled(true);
            if (menuItemRecoveryMotor.isSelected()) {
                menuItemRecoveryMotor.setSelected(false);
                configureSteps();
            }
            JOptionPane.showMessageDialog(null, stopCause, "Error", JOptionPane.ERROR_MESSAGE);
            startPinger();
            UPDATE_FINISHED_WITH_ERROR = true;
            UPDATE_FINISHED_MOTOR = true;
            cancel(true);
        }
    }

    /**
     * Sends a display image: it splits the file into numbered packets, erases the display, runs
     * the start handshake, sends each packet with acknowledgements, and ends with EOT and an END
     * reply.
     */
    public class SerialDisplayUpdater extends SwingWorker<Void, Void> {

        @Override
        protected Void doInBackground() throws Exception {
            Thread.currentThread().setName(getClass().getName());
            // Local flag, separate from the panel field of the same name; it marks the first erase
            // reply, which carries the page count.
            boolean first = true;

            uploadProgressBar.setValue(0);
            ArrayList<DisplayPacket> packetList = new ArrayList<>();

            currentStep++;
            lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_2.display"));
            overallProgressBar.setValue(currentStep);

            int dataSize = 512;
            InputStream binStream = null;
            int binSize = 0;
            try {
                String displayFilename = "display.bin";
                if (DISPLAY_FAMILY >= 2) {
                    displayFilename = "displayV" + DISPLAY_FAMILY + ".bin";
                }
                if (DISPLAY_TYPE == 2) {
                    displayFilename = "displayV3.bin";
                }

                String remoteUrl = "/bin/" + Loader.folder + "/DisplayCD/" + displayFilename;
                binStream = Utils.getInputStreamContent(remoteUrl, false);
                if (binStream == null) {
                    throw new IOException("bin not found");
                }

                // The size is taken from available() before any byte is read and later goes into
                // the start packet.
                binSize = binStream.available();

                byte[] data = new byte[dataSize];
                int fileReadCount;
                byte packetNumber = 0;
                // 512-byte chunks padded with zeros; the loop runs while a chunk is full, so a
                // 1000-byte file gives 2 packets and a 1024-byte file gives 3, the last all zeros.
                do {
                    fileReadCount = 0;
                    for (int i = 0; i < data.length; i++) {
                        try {
                            int byteRead = binStream.read();
                            if (byteRead == -1) {
                                break;
                            }
                            data[i] = (byte) byteRead;
                            fileReadCount++;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (fileReadCount != dataSize) {
                        for (int i = fileReadCount; i < dataSize; i++) {
                            data[i] = 0;
                        }
                    }

                    // Packets are numbered from 1 and each carries 0xFF minus its number, e.g.
                    // packet 1 carries 0xFE and packet 2 carries 0xFD.
                    packetNumber++;
                    if (packetNumber > 255) {
                        packetNumber -= 256;
                    }
                    byte invertedPacketNumber = (byte) (0xFF - packetNumber);

                    // All packets are built before any traffic, so an unreadable file stops the
                    // update before the display is touched.
                    packetList.add(new DisplayPacket((byte) 67, Commands.createUploadRunPacket(data, packetNumber, invertedPacketNumber)));

                } while (dataSize == fileReadCount);
            } catch (IOException ioe) {
                stopUpdate(Loader.messageBundle.getString("loader.display.no_firmware"));
                return null;
            }

            String contentUrl = null;
            String defaultUrl = null;
            contentUrl = "/bin/" + Loader.folder + "/DisplayCD/CHANGELOG/changelog_" + Locale.forLanguageTag(Locale.getDefault().toLanguageTag()) + ".txt";
            defaultUrl = "/bin/" + Loader.folder + "/DisplayCD/CHANGELOG/changelog.txt";
            // DISPLAY_TYPE 2 selects the V3 changelog first; otherwise a family of 2 or more
            // selects changelogV<family>, else the plain changelog.
            if (DISPLAY_TYPE == 2) {
                contentUrl = "/bin/" + Loader.folder + "/DisplayCD/CHANGELOG/changelogV3" + "_" + Locale.forLanguageTag(Locale.getDefault().toLanguageTag()) + ".txt";
                defaultUrl = "/bin/" + Loader.folder + "/DisplayCD/CHANGELOG/changelogV3" + ".txt";
            } else if (DISPLAY_FAMILY >= 2) {
                contentUrl = "/bin/" + Loader.folder + "/DisplayCD/CHANGELOG/changelogV" + DISPLAY_FAMILY + "_" + Locale.forLanguageTag(Locale.getDefault().toLanguageTag()) + ".txt";
                defaultUrl = "/bin/" + Loader.folder + "/DisplayCD/CHANGELOG/changelogV" + DISPLAY_FAMILY + ".txt";
            }

            changeLogForm.showContent(contentUrl, defaultUrl);

            currentStep++;
            lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_3.display"));
            overallProgressBar.setValue(currentStep);

            // With a family of 2 or more and the battery variable at 3, gwBatteryReady is polled
            // until nonzero, sending gwSendDummy each time it reads 0; each completed poll adds
            // 100 to waitTime, giving at most 100 polls, about 10 s.
            if (DISPLAY_FAMILY >= 2) {
                int PoliniBattery = -1;
                DataPacket sp = null;
                if (Serial.sendReadVarString("PoliniBattery")) {
                    sp = Serial.getSerialResponse((byte) 22, 200L);
                    if (sp != null) {
                        String tmp = new String(sp.data);
                        tmp = tmp.replace("PoliniBattery", "").trim().toUpperCase();
                        PoliniBattery = Integer.parseInt(tmp);
                    }
                }
                if (PoliniBattery == 3) {

                    int waitTime = 0;
                    while (waitTime < 10000) {

                        try {
                            sp = null;
                            if (Serial.sendReadVarString("gwBatteryReady")) {
                                sp = Serial.getSerialResponse((byte) 22, 200L);
                                if (sp != null) {
                                    String tmp = new String(sp.data);
                                    tmp = tmp.replace("gwBatteryReady", "").trim().toUpperCase();
                                    int sm = Integer.parseInt(tmp);
                                    if (sm != 0) { // READY
                                        break;
                                    }
                                    Serial.sendWriteVarString("gwSendDummy", "1");
                                    sp = Serial.getSerialResponse((byte) 2, 200L);
                                }
                            }

                            waitTime += 100;

                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // Reboots the display and reads erase progress: the first reply sets the bar maximum
            // to its page count, later replies show page + 1, and each reply resets the counter,
            // so the loop ends only when 2 s pass without a reply.
            Serial.sendDisplayReboot();
            DataPacket sp;
            uploadProgressBar.setString(Loader.messageBundle.getString("loader.display.erase"));
            int page = -1;
            int count = 10;
            while (--count >= 0) {
                sp = Serial.getSerialResponse(Commands.CMD_DISPLAY_REBOOT, 2000L);
                if (sp == null) {
                    break;
                }
                count = 10;
                String res = new String(sp.data);
                res = res.trim();
                page = Integer.parseInt(res);
                if (first) {
                    uploadProgressBar.setMaximum(page);
                    first = false;
                } else {
                    page++;
                    uploadProgressBar.setValue(page);
                }
            }

            // Erasing succeeded only if the last page + 1 reached the maximum, e.g. a first reply
            // of 63 needs a final reply of 62; with no reply at all page stays -1, which always
            // counts as an error.
            boolean eraseError = false;
            if (uploadProgressBar.getMaximum() > 0) {
                if (page < uploadProgressBar.getMaximum()) {
                    // ERRORE
                    eraseError = true;
                }
            } else {
                eraseError = true;
            }

            if (eraseError) {
                stopUpdate(Loader.messageBundle.getString("loader.display.erase_error"));
                return null;
            }

            Thread.sleep(300);

            currentStep++;
            lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_4.display"));
            overallProgressBar.setValue(currentStep);

            // The display must reply C within 15 s before the start packet is sent.
            Serial.sendDisplayUpdateReady();
            sp = Serial.getSerialResponse(Commands.CMD_DISPLAY_UPDATE_READY, 15000L);
            if (sp == null) {
                stopUpdate(Loader.messageBundle.getString("loader.display.prepare_error_1"));
                return null;
            }
            String res = new String(sp.data);
            res = res.trim();
            if (!res.equals("C")) {
                stopUpdate(Loader.messageBundle.getString("loader.display.prepare_error_2"));
                return null;
            }

            Thread.sleep(500);

            // The start packet carries the block size and binary size; its frames must each be
            // acknowledged, followed by replies 6 and then C within 20 s each.
            DisplayPacket dp = new DisplayPacket((byte) 66, Commands.createUploadStartPacket(dataSize, binSize));

            if (!sendConsoleFrames(dp, (byte) 66)) {
                stopUpdate(Loader.messageBundle.getString("loader.display.prepare_error_3"));
                return null;
            }

            // Lettura risposta "OK"
            if (!checkDisplayResponse((byte) 66, "6")) {
                stopUpdate(Loader.messageBundle.getString("loader.display.prepare_error_4"));
                return null;
            }
            if (!checkDisplayResponse((byte) 66, "C")) {
                stopUpdate(Loader.messageBundle.getString("loader.display.prepare_error_5"));
                return null;
            }

            Thread.sleep(100);

            uploadProgressBar.setMaximum(packetList.size());
            uploadProgressBar.setValue(0);

            currentStep++;
            lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_5.display"));
            overallProgressBar.setValue(currentStep);

            // For each packet the receive indexes are reset, every frame must be acknowledged, and
            // then a reply of 6 is required; the bar shows i + 1 of the packet count.
            for (int i = 0; i < packetList.size(); i++) {
                Serial.rxIn = Serial.rxOut = 0;
                if (!sendConsoleFrames(packetList.get(i), (byte) 67)) {
                    stopUpdate(Loader.messageBundle.getString("loader.display.upload_error"));
                    return null;
                }
                // Lettura risposta "OK"
                if (!checkDisplayResponse((byte) 67, "6")) {
                    stopUpdate(Loader.messageBundle.getString("loader.display.upload_error"));
                    return null;
                }
                uploadProgressBar.setValue(i + 1);
            }

            Serial.rxIn = Serial.rxOut = 0;
            Serial.sendDisplayUpdateEOT();

            currentStep++;
            lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_6.display"));
            overallProgressBar.setValue(currentStep);

            Serial.rxIn = Serial.rxOut = 0;
            Serial.sendDisplayUdpateEnd();
            // After EOT and the end command the display must reply END within 20 s; only then is
            // the pinger restarted and the display marked finished.
            if (!checkDisplayResponse(Commands.CMD_DISPLAY_UPDATE_END, "END")) {
                stopUpdate(Loader.messageBundle.getString("loader.display.restart_error"));
                return null;
            }

            Thread.sleep(100);

            startPinger();

            UPDATE_FINISHED_DISPLAY = true;

            return null;
        }

        /**
         * Unlike the other workers' stopUpdate, no dialog is shown here; the cause stays in the
         * step label and the error appears when the run ends.
         */
        private void stopUpdate(String stopCause) {
            try {
                lblCurrentStep.setText(stopCause);
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            btnUpload.setEnabled(true);
            menuItemRecoveryMotor.setEnabled(true);
            menuItemRecoveryDisplay.setEnabled(true);
            if (menuItemRecoveryMotor.isSelected()) {
                menuItemRecoveryMotor.setSelected(false);
                configureSteps();
            }
            startPinger();
            UPDATE_FINISHED_WITH_ERROR = true;
            UPDATE_FINISHED_DISPLAY = true;
            cancel(true);
        }
    }

    /**
     * Updates the BLE core with an external updater program: it copies the program and the image
     * into a local directory, switches the device to BT pass-through, runs the program on the
     * serial port, deletes the files and waits for the device to come back.
     */
    public class SerialBleCoreUpdater extends SwingWorker<Void, Void> {

        @Override
        protected Void doInBackground() throws Exception {
            Thread.currentThread().setName(getClass().getName());
            // Files go to a fixed directory under c:\tmp, created if missing.
            String userHome = "c:\\tmp";

            File directory = new File(userHome + "/Acme");
            if (!directory.exists()) {
                directory.mkdirs();
            }
            String exeFilename = "bleCoreUpdater.exe";
            String binFilename = "bleCore.uwf";

            String localBaseUrl = directory.getAbsolutePath();
            // Backslashes become slashes and a trailing slash is added so file names can be
            // appended directly.
            localBaseUrl = localBaseUrl.replace("\\", "/");
            if (!localBaseUrl.endsWith("/")) {
                localBaseUrl += "/";
            }

            String remoteBaseUrl = "/bin/" + Loader.folder + "/Ble/";

            currentStep++;
            lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_1.ble.core"));
            overallProgressBar.setValue(currentStep);
            InputStream prg = Utils.getInputStreamContent(remoteBaseUrl + exeFilename, false);
            File targetExeFile = new File(localBaseUrl + exeFilename);
            // REPLACE_EXISTING overwrites copies left by an earlier run.
            Files.copy(prg, targetExeFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            prg.close();
            prg = null;
            currentStep++;
            lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_2.ble.core"));
            overallProgressBar.setValue(currentStep);
            InputStream bin = Utils.getInputStreamContent(remoteBaseUrl + binFilename, false);
            File targetBinFile = new File(localBaseUrl + binFilename);
            Files.copy(bin, targetBinFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            bin.close();
            bin = null;

            currentStep++;
            lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_3.ble.core"));
            overallProgressBar.setValue(currentStep);

            stopPinger();
            Thread.sleep(500);
            // cd.btEnabled, mode_BT and USB_Trough_BT are set to 1 with pauses of 1.5 s and 100
            // ms; the write results are not checked here.
            Serial.sendWriteVarString("cd.btEnabled", "1");
            Thread.sleep(1500);
            Serial.sendWriteVarString("mode_BT", "1");
            Thread.sleep(100);
            Serial.sendWriteVarString("USB_Trough_BT", "1");
            Thread.sleep(100);

            String com = MainForm.SERIAL_PORT_NAME;
            // The updater takes only the port number, e.g. COM7 is passed as COM=7.
            if (com.startsWith("COM")) {
                com = com.substring(3);
            }

            Path currentRelativePath = Paths.get(localBaseUrl);
            String absolutePath = currentRelativePath.toAbsolutePath().toString();

            currentStep++;
            lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_4.ble.core"));
            overallProgressBar.setValue(currentStep);

            Thread.sleep(5000);

            // The program's exit code decides success; the files are deleted whatever the code,
            // and deleting the directory removes it only if it is empty.
            int exitCode = Utils.executeProcessWindows(new String[]{"cmd.exe", "/c", absolutePath + "\\" + exeFilename, "TGT=BL65X", "UWF=" + absolutePath + "\\" + binFilename, "COM=" + com, "ACCEPT", "AUTOMODE", "AUTOEXIT"});

            File f = new File(absolutePath + "\\" + binFilename);
            f.delete();
            f = new File(absolutePath + "\\" + exeFilename);
            f.delete();
            f = new File(absolutePath + "\\");
            f.delete();

            if (exitCode != 0) {
                stopUpdate("ERROR CODE = " + exitCode + "\n");
                return null;
            }

            Thread.sleep(500);

            currentStep++;
            lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_5.ble.core"));
            overallProgressBar.setValue(currentStep);

            // After about 5.5 s of pauses and the 40 s waitRestart, the port is closed and a new
            // pinger has up to 60 s to detect firmware.
            stopPinger();
            Thread.sleep(5000);
            Thread.sleep(500);
            waitRestart();

            Thread.sleep(1000);

            try {
                Serial.closeConnection();
            } catch (Exception ignored) {
            }

            firmwareDetected = false;
            startPinger();
            firmwareRetry = 60;
            do {
                if (firmwareDetected) {
                    UPDATE_FINISHED_BLE_CORE = true;
                    return null;
                }
                Thread.sleep(1000);
            } while (--firmwareRetry > 0);
            stopUpdate(Loader.messageBundle.getString("loader.update.bike"));
            return null;
        }

        /**
         * Same stop sequence as the motor worker's, with the localized restart text appended to
         * the dialog message.
         */
        private void stopUpdate(String stopCause) {
            try {
                lblCurrentStep.setText(stopCause);
                Thread.sleep(100);
            } catch (InterruptedException eErr) {
            }
            btnUpload.setEnabled(true);
            menuItemRecoveryMotor.setEnabled(true);
            menuItemRecoveryDisplay.setEnabled(true);
            if (menuItemRecoveryMotor.isSelected()) {
                menuItemRecoveryMotor.setSelected(false);
                configureSteps();
            }
            JOptionPane.showMessageDialog(null, stopCause + Loader.messageBundle.getString("loader.ble.restart"), "Error", JOptionPane.ERROR_MESSAGE);
            startPinger();
            UPDATE_FINISHED_WITH_ERROR = true;
            UPDATE_FINISHED_BLE_CORE = true;
            cancel(true);
        }
    }

    /**
     * Writes the BLE application through AT commands sent over the serial pass-through: the image
     * is converted to hex text and written in pieces into BLE_FILENAME on the module.
     */
    public class SerialBleAppUpdater extends SwingWorker<Void, Void> {

        @Override
        protected Void doInBackground() throws Exception {
            Thread.currentThread().setName(getClass().getName());
            uploadProgressBar.setValue(0);
            currentStep++;
            lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_2.ble"));
            overallProgressBar.setValue(currentStep);

            InputStream binStream = null;
            try {
                String remoteUrl = "/bin/" + Loader.folder + "/Ble/ble.uwc";
                binStream = Utils.getInputStreamContent(remoteUrl, false);
                if (binStream == null) {
                    throw new IOException("bin not found");
                }
            } catch (IOException ioe) {
                stopUpdate(Loader.messageBundle.getString("loader.ble.no_firmware"));
                return null;
            }

            currentStep++;
            lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_3.ble"));
            overallProgressBar.setValue(currentStep);

            String[] packets = null;
            try {
                int byteRead;
                StringBuilder sb = new StringBuilder();

                // Each byte becomes two lowercase hex digits, e.g. bytes 0x0A 0xFF give "0aff";
                // the text is then cut by Utils.splitString with 100.
                while (true) {
                    byteRead = binStream.read();
                    if (byteRead == -1) {
                        break;
                    }
                    sb.append(String.format("%02x", (byteRead & 0xFF)));
                }
                packets = Utils.splitString(sb.toString(), 100);
            } catch (Exception e) {
                stopUpdate(Loader.messageBundle.getString("loader.ble.error_prepare"));
                return null;
            }

            // Two extra units cover the file open and close commands around the piece writes, so
            // the bar is full after at+fcl.
            uploadProgressBar.setMaximum(packets.length + 2);

            currentStep++;
            lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_4.ble"));
            overallProgressBar.setValue(currentStep);

            try {
                // Both mode writes must succeed; the port is then closed and 5 s pass before
                // reopening.
                stopPinger();
                Thread.sleep(500);
                if (!Serial.sendWriteVarString("mode_BT", "1")) {
                    stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 1");
                    return null;
                }
                if (!Serial.sendWriteVarString("USB_Trough_BT", "1")) {
                    stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 2");
                    return null;
                }
                Thread.sleep(100);

                try {
                    Serial.closeConnection();
                } catch (Exception e) {
                }

                Thread.sleep(5000);

                int serialCount = 0;

                // Reopens with one-second attempts; the counter reaches 10 after the tenth try,
                // and the eleventh try makes it 11 and ends with error 3 even if that try opened
                // the port.
                while (true) {

                    if (Serial.isOpened()) {
                        break;
                    }

                    Thread.sleep(1000);
                    try {
                        Serial.openConnection(MainForm.SERIAL_PORT_NAME, SerialPort.BAUDRATE_115200);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (++serialCount > 10) {
                        stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 3");
                        return null;
                    }
                }

                Thread.sleep(200);

                // Every AT command must be accepted by sendBleCommand; each failure stops with its
                // own message.
                if (!Serial.sendBleCommand("at" + "\r\n")) {
                    stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 4");
                    return null;
                }

                currentStep++;
                lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_5.ble"));
                overallProgressBar.setValue(currentStep);

                if (!Serial.sendBleCommand("at&f *" + "\r\n")) {
                    stopUpdate(Loader.messageBundle.getString("loader.ble.error_erase"));
                    return null;
                }

                currentStep++;
                lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_6.ble"));
                overallProgressBar.setValue(currentStep);

                uploadProgressBar.setString(Loader.messageBundle.getString("loader.ble_progress"));
                int value = 0;
                if (!Serial.sendBleCommand("at+fow " + "\"" + BLE_FILENAME + "\"\r\n")) {
                    stopUpdate(Loader.messageBundle.getString("loader.ble.error_upload_open"));
                    return null;
                }

                uploadProgressBar.setValue(++value);

                for (int i = 0; i < packets.length; i++) {
                    if (!Serial.sendBleCommand("at+fwrh " + "\"" + packets[i] + "\"" + "\r\n")) {
                        stopUpdate(Loader.messageBundle.getString("loader.ble.error_upload_upload"));
                        return null;
                    }
                    uploadProgressBar.setValue(++value);
                }

                if (!Serial.sendBleCommand("at+fcl" + "\r\n")) {
                    stopUpdate(Loader.messageBundle.getString("loader.ble.error_upload_close"));
                    return null;
                }

                uploadProgressBar.setValue(++value);

            } catch (Exception ef) {
                stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 5");
                return null;
            }

            Thread.sleep(100);

            // No restart wait here; UpdateManager runs waitRestart once at the end of a successful
            // run.
            UPDATE_FINISHED_BLE_APP = true;

            return null;
        }

        private void stopUpdate(String stopCause) {
            try {
                lblCurrentStep.setText(stopCause);
                Thread.sleep(100);
            } catch (InterruptedException eErr) {
            }
            btnUpload.setEnabled(true);
            menuItemRecoveryMotor.setEnabled(true);
            menuItemRecoveryDisplay.setEnabled(true);
            if (menuItemRecoveryMotor.isSelected()) {
                menuItemRecoveryMotor.setSelected(false);
                configureSteps();
            }
            JOptionPane.showMessageDialog(null, stopCause + Loader.messageBundle.getString("loader.ble.restart"), "Error", JOptionPane.ERROR_MESSAGE);
            startPinger();
            UPDATE_FINISHED_WITH_ERROR = true;
            UPDATE_FINISHED_BLE_APP = true;
            cancel(true);
        }
    }

    /**
     * Runs one full update: it sets the flags, computes the step count, runs the chosen parts in
     * order display, motor, BLE core, BLE app, waits on each part's finished flag, and then ends
     * the run with a dialog, a restart wait or an exit.
     */
    public class UpdateManager extends SwingWorker<Void, Void> {

        /**
         * Used to fire the final panel change when a recovery run ends.
         */
        private final UpdatePanel PANEL;

        public UpdateManager(UpdatePanel panel) {
            this.PANEL = panel;
        }

        /**
         * Toggled every 500 ms during each wait loop to blink the status icon and the RECOVERY
         * label.
         */
        private boolean blink;

        @Override
        protected Void doInBackground() throws Exception {
            Thread.currentThread().setName(getClass().getName());

            // Polling stops and ON_UPDATE is set before any work, so the pinger cannot use the
            // port or rewrite the grid during the run.
            stopPinger();

            ON_UPDATE = true;
            UPDATE_FINISHED_WITH_ERROR = false;

            btnUpload.setEnabled(false);
            btnNext.setEnabled(false);
            btnBack.setEnabled(false);
            menuItemRecoveryDisplay.setEnabled(false);
            menuItemRecoveryMotor.setEnabled(false);
            menuItemRecoveryBle.setEnabled(false);

            lblCurrentStep.setText("");

            currentStep = 0;

            overallProgressBar.setValue(0);
            uploadProgressBar.setValue(0);

            // Starts at 1 and each part adds its count, e.g. display and motor give 1 + 6 + 6 =
            // 13; BLE recovery gives 1 + 5 + 6 = 12.
            int totalSteps = 1;

            //RECOVERY MODE
            if (menuItemRecoveryDisplay.isSelected()) {
                ON_RECOVERY = true;
                UPDATE_MOTOR = false;
                UPDATE_DISPLAY = true;
                UPDATE_BLE_CORE = false;
                UPDATE_BLE_APP = false;
            }

            if (ON_BIOS && menuItemRecoveryMotor.isSelected()) {
                ON_RECOVERY = true;
                UPDATE_MOTOR = true;
                UPDATE_DISPLAY = false;
                UPDATE_BLE_CORE = false;
                UPDATE_BLE_APP = false;

                // Motor recovery adds 6 here and another 6 below for UPDATE_MOTOR, so its total is
                // 1 + 6 + 6 = 13.
                totalSteps += 6;
            }

            if (menuItemRecoveryBle.isSelected()) {
                ON_RECOVERY = true;
                UPDATE_MOTOR = false;
                UPDATE_DISPLAY = false;
                UPDATE_BLE_CORE = true;
                UPDATE_BLE_APP = true;
            }

            // Parts not being updated start as finished so their wait loops are never entered.
            UPDATE_FINISHED_DISPLAY = !UPDATE_DISPLAY;
            UPDATE_FINISHED_MOTOR = !UPDATE_MOTOR;
            UPDATE_FINISHED_BLE_CORE = !UPDATE_BLE_CORE;
            UPDATE_FINISHED_BLE_APP = !UPDATE_BLE_APP;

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

            overallProgressBar.setMaximum(totalSteps);

            if (UPDATE_DISPLAY) {

                // enableDisplayCloudDrive must be acknowledged with a type-2 reply within 200 ms;
                // without it the display step counts as failed and no display code runs.
                Serial.sendWriteVarString("enableDisplayCloudDrive", "1");
                DataPacket dp = Serial.getSerialResponse((byte) 2, 200L);
                if (dp == null) {
                    UPDATE_FINISHED_WITH_ERROR = true;
                    UPDATE_FINISHED_DISPLAY = true;
                } else {
                    serialUpdateDisplay();
                }

                blink = false;
                // Each wait loop polls every 500 ms; on an error it clears ON_UPDATE, restarts the
                // pinger and leaves, and the error flag stays set, so the later parts also end at
                // once.
                while (!UPDATE_FINISHED_DISPLAY) {

                    if (UPDATE_FINISHED_WITH_ERROR) {
                        ON_UPDATE = false;
                        startPinger();
                        break;
                    }

                    Thread.sleep(500);
                    if (blink) {
                        lblDisplayStatus.setIcon(uploadIcon);
                    } else {
                        lblDisplayStatus.setIcon(null);
                    }
                    blink = !blink;

                    if (ON_RECOVERY) {
                        lblRecovery.setVisible(true);
                        if (blink) {
                            lblRecovery.setForeground(Color.WHITE);
                        } else {
                            lblRecovery.setForeground(Color.BLACK);
                        }
                    }
                }

                // Success copies the bundled version into the Local cell so the grid shows the new
                // version before the pinger reads it.
                if (UPDATE_FINISHED_WITH_ERROR) {
                    lblDisplayStatus.setIcon(failIcon);
                } else {
                    lblDisplayStatus.setIcon(passIcon);
                    lblDisplayLocal.setText(lblDisplayOnline.getText());
                }
            }

            if (UPDATE_MOTOR) {
                // serialMotorUpdate runs on this thread and can block for about 15 s waiting for
                // the bios before the worker starts.
                serialMotorUpdate();

                blink = false;
                while (!UPDATE_FINISHED_MOTOR) {

                    if (UPDATE_FINISHED_WITH_ERROR) {
                        ON_UPDATE = false;
                        startPinger();
                        break;
                    }

                    Thread.sleep(500);
                    if (blink) {
                        lblMotorStatus.setIcon(uploadIcon);
                    } else {
                        lblMotorStatus.setIcon(null);
                    }
                    blink = !blink;

                    if (ON_RECOVERY) {
                        lblRecovery.setVisible(true);
                        if (blink) {
                            lblRecovery.setForeground(Color.WHITE);
                        } else {
                            lblRecovery.setForeground(Color.BLACK);
                        }
                    }
                }

                // A successful motor step also marks the display as passed, copying its bundled
                // version into Local.
                if (UPDATE_FINISHED_WITH_ERROR) {
                    lblMotorStatus.setIcon(failIcon);
                } else {
                    lblMotorStatus.setIcon(passIcon);
                    lblMotorLocal.setText(lblMotorOnline.getText());

                    lblDisplayStatus.setIcon(passIcon);
                    lblDisplayLocal.setText(lblDisplayOnline.getText());
                }
            }

            // The BLE core worker runs on its own; success marks motor, display and core as
            // passed.
            if (UPDATE_BLE_CORE) {
                serialUpdateBleCore();

                blink = false;
                while (!UPDATE_FINISHED_BLE_CORE) {

                    if (UPDATE_FINISHED_WITH_ERROR) {
                        ON_UPDATE = false;
                        startPinger();
                        break;
                    }

                    Thread.sleep(500);
                    if (blink) {
                        lblBleCoreStatus.setIcon(uploadIcon);
                    } else {
                        lblBleCoreStatus.setIcon(null);
                    }
                    blink = !blink;

                    if (ON_RECOVERY) {
                        lblRecovery.setVisible(true);
                        if (blink) {
                            lblRecovery.setForeground(Color.WHITE);
                        } else {
                            lblRecovery.setForeground(Color.BLACK);
                        }
                    }
                }

                if (UPDATE_FINISHED_WITH_ERROR) {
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

            // A successful BLE app step marks all four rows as passed with their bundled versions.
            if (UPDATE_BLE_APP) {
                serialUpdateBle();

                blink = false;
                while (!UPDATE_FINISHED_BLE_APP) {

                    if (UPDATE_FINISHED_WITH_ERROR) {
                        ON_UPDATE = false;
                        startPinger();
                        break;
                    }

                    Thread.sleep(500);
                    if (blink) {
                        lblBleAppStatus.setIcon(uploadIcon);
                    } else {
                        lblBleAppStatus.setIcon(null);
                    }
                    blink = !blink;

                    if (ON_RECOVERY) {
                        lblRecovery.setVisible(true);
                        if (blink) {
                            lblRecovery.setForeground(Color.WHITE);
                        } else {
                            lblRecovery.setForeground(Color.BLACK);
                        }
                    }
                }

                if (UPDATE_FINISHED_WITH_ERROR) {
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
            }

            overallProgressBar.setValue(totalSteps);

            // Any error ends the application with System.exit(0) after the dialog; success waits
            // about 40 s for the device to restart.
            if (UPDATE_FINISHED_WITH_ERROR) {
                JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.update.error.finish"), "Update status", JOptionPane.INFORMATION_MESSAGE);
                System.exit(0);
            } else {
                lblCurrentStep.setText(Loader.messageBundle.getString("panel.update.restart"));

                waitRestart();

                lblCurrentStep.setText(Loader.messageBundle.getString("panel.update.success"));
            }

            btnBack.setEnabled(true);
            btnUpload.setEnabled(!isAllUploadStatusPassed());
            // Recovery runs end by switching to the connect panel, with a separate message for
            // motor recovery; normal runs stay on this panel.
            if (ON_RECOVERY && UPDATE_RECOVERY_MOTOR) {
                JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("panel.update.success.inrecovery.motor"), "Update status", JOptionPane.INFORMATION_MESSAGE);
                PANEL.firePropertyChange("PANEL", "PANEL_UPDATE", "PANEL_CONNECT");
            } else {
                if (ON_RECOVERY) {
                    JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("panel.update.success.inrecovery"), "Update status", JOptionPane.INFORMATION_MESSAGE);
                    PANEL.firePropertyChange("PANEL", "PANEL_UPDATE", "PANEL_CONNECT");
                } else {
                    JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("panel.update.success"), "Update status", JOptionPane.INFORMATION_MESSAGE);
                }
            }
            btnNext.setEnabled(true);
            // The changelog window may still be open from the motor or display step, so it is
            // closed here.
            if (changeLogForm != null && changeLogForm.isShowing()) {
                changeLogForm.dispose();
            }

            return null;
        }

    }
}
