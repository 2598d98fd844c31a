/*
 * Finds an e-bike board on a serial port, compares the firmware of its motor, display, BLE core
 * and BLE app with the versions published for download, and uploads the newer ones from a Swing
 * window. A SerialHardwarePinger worker polls the open port every 100 ms, fills the version grid
 * and sets shared flags such as firmwareDetected, ON_BIOS and the UPDATE_* choices. The update
 * button or a recovery item starts an UpdateManager, which stops the pinger and runs the chosen
 * steps in a fixed order: display, motor, BLE core, BLE app. Each step hands its serial work to
 * its own SwingWorker, which sets an UPDATE_FINISHED_* flag, or UPDATE_FINISHED_WITH_ERROR, and
 * the manager polls those flags. The pinger is stopped before a worker talks to the port and
 * restarted when a worker needs to see the board come back after a reboot.
 */
package it.sirius.ui;

import it.sirius.Constants;
import it.sirius.Loader;
import it.sirius.Release;
import it.sirius.console.Commands;
import it.sirius.console.DataPacket;
import it.sirius.console.Serial;
import it.sirius.console.TimeoutTimer;
import it.sirius.db.Value;
import it.sirius.db.ValuesList;
import it.sirius.hardware.CheckSumException;
import it.sirius.hardware.Header;
import it.sirius.hardware.MicroDescriptor;
import it.sirius.hardware.MicroLoader;
import it.sirius.hardware.MotorUpdater;
import it.sirius.hardware.frames.DisplayPacket;
import it.sirius.test.CyclicBTUpdateTest;
import it.sirius.utils.Utils;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.plaf.basic.BasicProgressBarUI;

import jssc.SerialPort;
import jssc.SerialPortList;

/**
 * Main window and owner of all update state. It is its own ActionListener for the scan and update
 * buttons. Its inner workers read and write its fields directly, so those fields are the state
 * shared between the event thread, the pinger and the update workers.
 */
@SuppressWarnings("serial")
public class LoaderForm extends JFrame implements ActionListener {

    private static final long serialVersionUID = -6845689516186050114L;

    private static final Logger log = Logger.getLogger(LoaderForm.class.getName());

    // codici di uscita
    public static final int BACK_BTN_EXIT_CODE = 1000;        // bottone indietro premuto
    /**
     * Exit codes that the Back and Next buttons pass to System.exit. Those buttons only appear
     * when Loader reports a PSS or dealer launch. The exit menu item and closing the window use
     * code 0.
     */
    public static final int NEXT_BTN_EXIT_CODE = 2000;        // bottone avanti premuto

    private final boolean ENABLE_BLE = true;

    /**
     * Reference to this frame for the anonymous SwingWorker in the constructor, which passes it to
     * Utils.checkVersion. Inside that anonymous class a plain this would name the worker, not the
     * frame.
     */
    private final LoaderForm INSTANCE;

    /**
     * While true, the pinger only refreshes firmwareDetected and ON_BIOS and skips the version
     * checks and grid updates. UpdateManager sets it when it starts and clears it at the end or
     * when a step fails. The recovery menu items also set it while their dialogs are open.
     */
    private boolean ON_UPDATE = false;                      // se siamo in fase di aggiornamento
    /**
     * Set by UpdateManager when a recovery item is selected. In the wait loops it makes the
     * RECOVERY badge blink. For display family 5 it also triggers a refresh of the online display
     * version.
     */
    private boolean ON_RECOVERY = false;

    /**
     * Odometer saved by serialMotorUpdate before the reboot, for board versions above 25500 and
     * below 27700. SerialDatabaseStringWriter writes it back after the parameters and then resets
     * the field to null.
     */
    private Value odometer = null;

    /**
     * Lets the pinger show the turn-on-bike warning only on the first BIOS detection outside an
     * update.
     */
    private boolean first = true;

    // Gestisce cosa fare appena si connette una board
    private boolean UPDATE_MOTOR = true;
    /**
     * Which steps the next update runs. The pinger sets them from its version comparison, and the
     * recovery and option menus overwrite them. UpdateManager reads them to pick the steps and to
     * size the overall progress bar.
     */
    private boolean UPDATE_DISPLAY = true;

    private boolean UPDATE_BLE_CORE = true;
    private boolean UPDATE_BLE_APP = true;
    /**
     * Set by each step's worker when it ends, whether it succeeded or not. UpdateManager polls
     * these flags and presets the ones for skipped steps to true.
     */
    private boolean UPDATE_FINISHED_MOTOR = false;
    private boolean UPDATE_FINISHED_DISPLAY = false;
    private boolean UPDATE_FINISHED_BLE_CORE = false;
    private boolean UPDATE_FINISHED_BLE_APP = false;
    /**
     * Sticky failure flag. Every worker's stopUpdate sets it, and UpdateManager clears it only
     * when a new update starts. After one failure, the wait loops of the later steps therefore end
     * on their first check.
     */
    private boolean UPDATE_FINISHED_WITH_ERROR = false;
    /**
     * Mark a recovery started from the Recovery menu. configureSteps uses them, together with the
     * menu selections, to hide the rows of the other parts.
     */
    private boolean UPDATE_RECOVERY_MOTOR = false;
    private boolean UPDATE_RECOVERY_DISPLAY = false;
    private boolean UPDATE_RECOVERY_BLE = false;
    /**
     * True from the reboot into BIOS until the motor upload ends. While it is set, the pinger
     * skips the display and BLE version checks and keeps the recovery menu items visible when it
     * sees a BIOS reply.
     */
    private boolean SKIP_CHECK_VERSION = false;

    /**
     * Makes the "everything already up to date" dialog appear only once per run.
     */
    private boolean isAlreadyUpdateShowed = false;

    /**
     * Cleared by stopPinger so that the pinger loop cancels itself; startPinger sets it again
     * before starting a new pinger. It is written from the event thread and from worker threads
     * and read on the pinger's thread, hence volatile.
     */
    public static volatile boolean ENABLE_PING = true;

    /**
     * Indicates that serial or network connection detects Pier bios
     *
     * Declared volatile because it is read here on the event thread and may be written from
     * another thread.
     */
    public static volatile boolean ON_BIOS = false;

    /**
     * Board values read over serial, -1 until known. DISPLAY_TYPE comes from the display-type
     * variable (the pinger turns a negative reply into 0), MOTOR_TYPE from motorType, and
     * FW_VER_BOARD is the Utils.cleanVersion number of the board version. Together they choose the
     * download folders and file names.
     */
    public static int DISPLAY_TYPE = -1;
    public static int MOTOR_TYPE = -1;
    public static int FW_VER_BOARD = -1;

    /**
     * Read from displayFamily, or set by the recovery dialog or the upgrade and downgrade items. A
     * value of 2 or more selects the displayV<family> files instead of display.txt and
     * display.bin; for example, family 4 gives displayV4.txt.
     */
    public static int DISPLAY_FAMILY = -1;               // famiglia display
    /**
     * Board name: the text before the first hyphen of a BIOS firmware string, or forced for
     * version 40000 and up. It forms the folder name <board>_<DISPLAY_TYPE> and the recovery
     * folder under /bin/RM/.
     */
    public static String BIOS_BOARD = null;

    /**
     * Indicates that firmware is detected ( serial, network )   and Pier is not in bios
     */
    public static boolean firmwareDetected = false;
    /**
     * Last FWVer reply as getFWVersion returns it: the echoed name removed, trimmed and upper
     * case. The motor and database workers poll it after a reboot to know the firmware answers
     * again.
     */
    public static String fwVer = null;  // parametro versione fw rilevata

    /**
     * Set by the pinger once a firmware string contains MTI. Through isMTI it switches the
     * download paths to the MTI folders, hides the BLE core row and selects the external-tool BLE
     * worker.
     */
    private static boolean IS_MTI = false;

    //GRUPPO CONTROLLI 1
    private JLabel lblMessage;

    // COMPONENTI GUI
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

    /**
     * Number of steps done in the current update. Each worker increments it and writes it to the
     * overall bar, whose maximum UpdateManager sets as the expected total. UpdateManager resets it
     * to 0.
     */
    private int currentStep;

    /**
     * The current pinger worker. startPinger replaces it with a new one, because a SwingWorker can
     * only run once; stopPinger cancels it.
     */
    private SerialHardwarePinger pinger;

    private SerialMotorUpdater motorUpdateWorker;

    private SerialDatabaseStringWriter databaseWorker;

    private SerialDisplayUpdater displayUpdateWorker;

    private SerialBleCoreUpdater bleCoreUpdateWorker;

    private SerialBleAppUpdaterMTI bleAppUpdateWorkerMTI;

    private SerialBleAppUpdater bleAppUpdateWorker;

    /**
     * MicroLoader holding the motor image and its rules. SerialMotorUpdater builds a new one for
     * each motor upload.
     */
    private MicroLoader ml;

    /**
     * Result of getWindowsVersion. A negative value makes the constructor show an error and exit.
     */
    private final int WINDOWS_VERSION;
    /**
     * Countdown shared by several wait loops. Each loop resets it to its own limit before counting
     * down, so two loops running at once would disturb each other's count.
     */
    private int firmwareRetry = 150;

    private final ImageIcon passIcon;
    private final ImageIcon failIcon;
    private final ImageIcon uploadIcon;

    private JMenuBar menuBar;
    private JMenu menuOptions;
    private JCheckBoxMenuItem menuItemUpgrade;
    private JCheckBoxMenuItem menuItemDowngrade;
    private JCheckBoxMenuItem menuItemSwitchBattery;

    //GRUPPO CONTROLLI 2
    private JCheckBoxMenuItem menuItemRecoveryMotor;

    private JCheckBoxMenuItem menuItemRecoveryDisplay;
    private JCheckBoxMenuItem menuItemRecoveryBle;
    private JLabel lblRecovery;

    /**
     * True when Loader.SPECIFIED_PORT was given and verified. scanSerialPorts then returns at
     * once, so the given port is kept even when the scan button is pressed.
     */
    private boolean manualPortSet = false;
    /**
     * Change-log window. The display and motor workers fill it; the BLE steps and the end of an
     * update dispose it.
     */
    private ChangeLogForm changeLogForm;
    private JButton btnNext;
    private JButton btnBack;

    /**
     * Ports that gave no answer or a wrong answer during the current scan. The set is cleared at
     * the start of each scan.
     */
    private Set<String> blacklistedPorts = new HashSet<>();

    private static boolean cleanupDone = false;
    private static final Object cleanupLock = new Object();

	/**
	 * Builds the fixed-layout window and shows it. It then checks the operating system, starts the
	 * background check for a newer loader, and either verifies the port given on the command line
	 * or scans all ports in the background. Every path that finds a board ends in startPinger,
	 * which fills the grid.
	 */
	public LoaderForm() {
		this.INSTANCE = this;
		
		setTitle(createTitle());
		setIconImage(Toolkit.getDefaultToolkit().getImage(LoaderForm.class.getResource("/img/logo.png")));
		setResizable(false);
		
		// Null layout: every component below is placed by absolute bounds, so moving one means
		// changing its setBounds numbers.
		getContentPane().setLayout(null);
		
		int w = 610;
		int h = 450;
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the 610 × 450 window on the screen. On a 1920 × 1080 screen the origin is (960 −
		// 305, 540 − 225) = (655, 315).
		setBounds(d.width / 2 - w / 2, d.height / 2 - h / 2, w, h);
		
		menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		createMenuFile();
		createMenuRecovery(this);
		createMenuOptions();
		createMenuHelp();
		
		lblMessage = new JLabel(Loader.messageBundle.getString("loader.welcome"));
		lblMessage.setFont(new Font("Tahoma", Font.PLAIN, 12));
		lblMessage.setBounds(10, 10, 441, 27);
		getContentPane().add(lblMessage);
		
		JPanel portPanel = new JPanel();
		portPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		portPanel.setLayout(null);
		portPanel.setBounds(461, 10, 123, 30);
		getContentPane().add(portPanel);
		
		lblSerialPort = new JLabel("");
		lblSerialPort.setFont(new Font("Tahoma", Font.PLAIN, 12));
		lblSerialPort.setHorizontalAlignment(SwingConstants.CENTER);
		lblSerialPort.setBounds(3, 3, 90, 23);
		portPanel.add(lblSerialPort);
		
		scanButton = new JButton("");
		scanButton.setBounds(96, 3, 23, 23);
		scanButton.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(LoaderForm.class.getResource("/img/scan.png"))));
		scanButton.addActionListener(this);
		scanButton.setActionCommand("scanPorts");
		portPanel.add(scanButton);
		
		JLabel lblStep = new JLabel(Loader.messageBundle.getString("loader.step"));
		lblStep.setFont(new Font("Tahoma", Font.PLAIN, 12));
		lblStep.setBounds(10, 41, 147, 25);
		getContentPane().add(lblStep);
		
		lblCurrentStep = new JLabel("---");
		lblCurrentStep.setFont(new Font("Tahoma", Font.PLAIN, 12));
		lblCurrentStep.setBounds(167, 41, 417, 25);
		getContentPane().add(lblCurrentStep);
		
		overallProgressBar = new JProgressBar();
		overallProgressBar.setBounds(10, 78, 575, 25);
		overallProgressBar.setForeground(new Color(0, 152, 215));
		overallProgressBar.setStringPainted(true);
		overallProgressBar.setFont(new Font("Tahoma", Font.PLAIN, 12));
		// EmptyProgressBarUI draws the same black text over the empty part and white text over the
		// filled part whatever the look and feel.
		overallProgressBar.setUI(new EmptyProgressBarUI());
		getContentPane().add(overallProgressBar);
		
		uploadProgressBar = new JProgressBar();
		uploadProgressBar.setBounds(10, 110, 575, 25);
		uploadProgressBar.setForeground(new Color(0, 202, 231));
		uploadProgressBar.setStringPainted(true);
		uploadProgressBar.setFont(new Font("Tahoma", Font.PLAIN, 12));
		uploadProgressBar.setUI(new EmptyProgressBarUI());
		getContentPane().add(uploadProgressBar);
		
		Border border = BorderFactory.createLineBorder(Color.GRAY, 1);
		
		// Five rows of four columns: a header row (RECOVERY badge, ebike, online, status), then
		// one row each for display, motor, BLE core and BLE app. The grid.add calls below fill the
		// cells left to right, top to bottom, so their order must match this layout.
		GridLayout layout = new GridLayout(5, 4);
		layout.setHgap(5);
		layout.setVgap(5);
		
		JPanel grid = new JPanel();
		grid.setBounds(10, 146, 574, 198);
		grid.setLayout(layout);
		getContentPane().add(grid);
		
		lblRecovery = new JLabel("RECOVERY");
		lblRecovery.setFont(new Font("Tahoma", Font.PLAIN, 14));
		lblRecovery.setHorizontalAlignment(SwingConstants.CENTER);
		lblRecovery.setOpaque(true);
		lblRecovery.setForeground(Color.BLACK);
		lblRecovery.setBackground(new Color(255, 127, 39));
		// Hidden until configureSteps or a recovery update shows it.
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
		
		passIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(LoaderForm.class.getResource("/img/pass_32.png")));
		failIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(LoaderForm.class.getResource("/img/fail_32.png")));
		uploadIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(LoaderForm.class.getResource("/img/download_32.png")));
		
		btnUpload = new JButton(Loader.messageBundle.getString("loader.button_update"));
		btnUpload.addActionListener(this);
		btnUpload.setActionCommand("updateFirmware");
		btnUpload.setFont(new Font("Tahoma", Font.PLAIN, 12));
		btnUpload.setBounds(235, 365, 150, 23);
		getContentPane().add(btnUpload);
		// Stays disabled until the pinger finds firmware and decides there is something to update.
		btnUpload.setEnabled(false);
		
		setVisible(true);
		
		// Runs on every JVM exit, including the System.exit in exitApplication. It stops the
		// pinger and closes the port so the port is not left held.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
            	System.out.println("Shutdown hook: closing serial port...");
            	
            	stopPinger();
            	
            	Serial.closeConnection();
            } catch(Exception e) {
            	e.printStackTrace();
            }
        }));
		
		// Closing the window goes through exitApplication(0), so the pinger is stopped and the
		// port released before exit.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeAndExit();
			}
		});
		
		scanButton.setEnabled(true);
		
		WINDOWS_VERSION = getWindowsVersion();
		// getWindowsVersion returns -1 only for Windows releases below 6.1. Other systems get 0
		// and pass this check.
		if (WINDOWS_VERSION < 0) {
			JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.windows_not_supported"), "Error", JOptionPane.ERROR_MESSAGE);
			
			exitApplication(0);
		}
		
		// Checks for a newer loader in the background. It is skipped when Loader reports an
		// external launch.
		SwingWorker<Void, Void> setupVersion = new SwingWorker<Void, Void>() {
			protected Void doInBackground() throws Exception {
				Utils.checkVersion(Release.LOADER_VERSION, "/bin/Updater/Updater.txt", INSTANCE, Loader.offline);
				System.out.println("check version done.");
				
				return null;
			}
		};
		
		if (!Loader.isExternalLaunch()) setupVersion.execute();
		
		overallProgressBar.setString(Loader.messageBundle.getString("loader.findingMotor"));
		uploadProgressBar.setString(Loader.messageBundle.getString("loader.waiting"));
		
		// A maximum of 0 keeps both bars empty until a step sets real bounds.
		overallProgressBar.setMinimum(0);
		overallProgressBar.setMaximum(0);
		overallProgressBar.setValue(0);
		
		uploadProgressBar.setMinimum(0);
		uploadProgressBar.setMaximum(0);
		uploadProgressBar.setValue(0);
		
		btnBack = new JButton("Back");
		btnBack.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exitApplication(BACK_BTN_EXIT_CODE);
			}
		});
		btnBack.setBounds(75, 365, 150, 23);
		// Back and Next appear only for PSS or dealer launches. They stay disabled until the
		// pinger sees firmware or an update ends.
		btnBack.setVisible(Loader.isPSSLaunch() || Loader.isDealerLaunch());
		getContentPane().add(btnBack);
		btnBack.setEnabled(false);
		
		btnNext = new JButton("Next");
		btnNext.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exitApplication(NEXT_BTN_EXIT_CODE);
			}
		});
		btnNext.setBounds(395, 365, 150, 23);
		btnNext.setVisible(Loader.isPSSLaunch() || Loader.isDealerLaunch());
		getContentPane().add(btnNext);
		btnNext.setEnabled(false);
		
		changeLogForm = new ChangeLogForm(this);
		
		// Without Back and Next, the update button moves to the left edge, x = 10, and keeps its
		// size.
		if (!Loader.isPSSLaunch() && !Loader.isDealerLaunch()) btnUpload.setBounds(10, btnUpload.getBounds().y, btnUpload.getBounds().width, btnUpload.getBounds().height);
		
		// A port given on the command line is checked once. It must answer the HWVer read with a
		// reply of command 22 within 2 s whose text contains one of the two board markers.
		// Otherwise, or on any exception, the program exits with code 1.
		if (Loader.SPECIFIED_PORT != null && !Loader.SPECIFIED_PORT.isEmpty()) {
			lblSerialPort.setText(Loader.SPECIFIED_PORT);
			scanButton.setEnabled(false);
			
			lblMessage.setText(Loader.messageBundle.getString("loader.manual_port") + " " + Loader.SPECIFIED_PORT);
			manualPortSet = true;
			
			boolean verified = false;
			
			// Check that the given port answers with a known hardware version
			try {
				Serial.openConnection(Loader.SPECIFIED_PORT, SerialPort.BAUDRATE_115200);
				
				Serial.sendReadVarString("HWVer");
				DataPacket sp = Serial.getSerialResponse((byte) 22, 2000L);
				if (sp != null) {
					String data = new String(sp.data).toUpperCase();
					if (data.contains("MRC") || data.contains("MTI")) verified = true;
				}
				
				// The port is closed after the check; the pinger opens it again on its first
				// cycle.
				Serial.closeConnection();
			} catch (Exception e1) {
			}
			
			if (!verified) {
				JOptionPane.showMessageDialog(this, "La porta specificata non risponde o non è una scheda Acme.", "Errore", JOptionPane.ERROR_MESSAGE);
				exitApplication(1);
			}
			
			startPinger();
		} else {
			// Scanning runs on a worker because every port can take up to 2 s to answer.
			SwingWorker<Void, Void> setupSerial = new SwingWorker<Void, Void>() {
				protected Void doInBackground() throws Exception {
					scanSerialPorts();
					System.out.println("scan serial ports done.");
					
					return null;
				}
			};
			
			setupSerial.execute();
		}
	}

	/**
	 * Routes the scan and update buttons by their action command. Each update click starts a new
	 * UpdateManager, since a SwingWorker cannot run twice.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		switch (e.getActionCommand()) {
		case "scanPorts": {
			scanSerialPorts();
			
			break;
		}
		case "updateFirmware": {
			new UpdateManager().execute();
			
			break;
		}
		}
	}

	/**
	 * Stops the pinger and waits half a second. It then tries up to three times, 100 ms apart, to
	 * close the port before disposing the frame and exiting with the given code. A close that
	 * keeps failing does not stop the exit.
	 */
	private void exitApplication(int exitCode) {
		stopPinger();
		try {
			Thread.sleep(500);
		} catch (InterruptedException e1) {
		}
		
		for (int i = 0; i < 3; i++) {
			try {
				Serial.closeConnection();
				break;
			} catch (Exception e) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
				}
			}
		}
		
		dispose();
		System.gc();
		System.exit(exitCode);
	}

	private void closeAndExit() {
		exitApplication(0);
	}

	private void createMenuFile() {
		JMenu menu = new JMenu(Loader.messageBundle.getString("loader.menu.file"));
		menu.setFont(new Font("Tahoma", Font.PLAIN, 11));
		
		JMenuItem menuItemExit = new JMenuItem(Loader.messageBundle.getString("loader.menu.file.exit"));
		menuItemExit.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuItemExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				closeAndExit();
			}
		});
		menu.add(menuItemExit);
		
		menuBar.add(menu);
	}

    /**
     * Builds the three recovery check items. Selecting one sets ON_UPDATE, so the pinger stops
     * rewriting the grid, and asks for confirmation. On confirmation it deselects and disables the
     * other items, hides the update button and starts an UpdateManager. Cancelling or deselecting
     * clears every recovery flag and selection and restores the normal grid.
     */
    private void createMenuRecovery(JFrame parent) {
        JMenu menu = new JMenu("Recovery");
        menu.setFont(new Font("Tahoma", Font.PLAIN, 11));
        menuItemRecoveryDisplay = new JCheckBoxMenuItem(Loader.messageBundle.getString("loader.menu.options.recovery.display"));
        menuItemRecoveryDisplay.setFont(new Font("Tahoma", Font.PLAIN, 11));
        menuItemRecoveryDisplay.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                if (menuItemRecoveryDisplay.isSelected()) {
                    ON_UPDATE = true;
                    // configureSteps runs now so the RECOVERY badge and the display row show while
                    // the dialog is open.
                    configureSteps();

                    // DisplayRecoveryForm is modal, so getModalResult is read after the user
                    // closes it. The family chosen there replaces DISPLAY_FAMILY for the display
                    // upload.
                    DisplayRecoveryForm d = new DisplayRecoveryForm(parent);
                    if (d.getModalResult()) {
                        DISPLAY_FAMILY = d.getDisplayType();
                        UPDATE_RECOVERY_DISPLAY = true;

                        menuItemRecoveryMotor.setSelected(false);
                        menuItemRecoveryBle.setSelected(false);

                        configureSteps();
                        btnUpload.setVisible(false);

                        menuItemRecoveryMotor.setEnabled(false);
                        menuItemRecoveryBle.setEnabled(false);

                        // UpdateManager sees menuItemRecoveryDisplay selected and runs the display
                        // step alone.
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
        menuItemRecoveryMotor.setFont(new Font("Tahoma", Font.PLAIN, 11));
        menuItemRecoveryMotor.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                if (menuItemRecoveryMotor.isSelected()) {
                    // Motor recovery needs a board already in BIOS. The recovery branch of
                    // serialMotorUpdate starts the upload without rebooting the board.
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

                        // With ON_BIOS true and this item selected, UpdateManager runs only the
                        // motor step, and SerialMotorUpdater takes the recovery image.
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
        menuItemRecoveryBle.setFont(new Font("Tahoma", Font.PLAIN, 11));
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

                        // UpdateManager turns this selection into a BLE core plus BLE app update,
                        // with motor and display off.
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

    /**
     * Builds the Options menu. It stays hidden until the pinger finds a board whose firmware
     * allows an upgrade, a downgrade or a battery switch.
     */
    private void createMenuOptions() {
        menuOptions = new JMenu(Loader.messageBundle.getString("loader.menu.options"));
        menuOptions.setFont(new Font("Tahoma", Font.PLAIN, 11));

        menuItemUpgrade = new JCheckBoxMenuItem(Loader.messageBundle.getString("loader.menu.options.upgrade.display"));
        menuItemUpgrade.setFont(new Font("Tahoma", Font.PLAIN, 11));
        menuItemUpgrade.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                if (menuItemUpgrade.isSelected()) {
                    int input = JOptionPane.showConfirmDialog(null
                            , (Loader.messageBundle.getString("loader.menu.options.upgrade.display")) + "?"
                            , "Update status"
                            , JOptionPane.YES_NO_OPTION
                            , JOptionPane.INFORMATION_MESSAGE);

                    // JOptionPane.OK_OPTION and YES_OPTION are both 0, so this test matches the
                    // Yes button.
                    if (input == JOptionPane.OK_OPTION) {
                        stopPinger();

                        // Writes 2 to the display-type variable that getDisplayType reads. On
                        // success the window assumes display family 3, takes the published version
                        // from displayV3.txt, reads the display's own version and runs a
                        // display-only update.
                        if (Serial.sendWriteVarString("PoliniDisplay", "2")) {
                            try {
                                Thread.sleep(1000);

                                DISPLAY_FAMILY = 3;

                                setVisibleDisplay(true);
                                lblDisplayOnline.setText(getDisplayVersion("displayV3.txt"));
                                lblDisplayStatus.setIcon(uploadIcon);

                                setVisibleMotor(false);
                                setVisibleBleCore(false);
                                setVisibleBleApp(false);

                                String displayVersion = "";
                                try {
                                    displayVersion = getSerialDisplayVersion();
                                } catch (Exception e) {
                                    displayVersion = "---";
                                }
                                lblDisplayLocal.setText(displayVersion);

                                // Only the display step is chosen. UpdateManager reads these flags
                                // when it starts, so they must be set before execute.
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
        menuItemDowngrade.setFont(new Font("Tahoma", Font.PLAIN, 11));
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

                        // Writing 0 to the display-type variable means no display. The display row
                        // is hidden and no step stays selected, and the pinger is restarted at the
                        // end so it reads the board again.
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
                        startPinger();
                    } else {
                        menuItemDowngrade.setSelected(false);
                    }
                }
            }
        });

        menuItemSwitchBattery = new JCheckBoxMenuItem(Loader.messageBundle.getString("loader.menu.options.switch.battery"));
        menuItemSwitchBattery.setFont(new Font("Tahoma", Font.PLAIN, 11));
        menuItemSwitchBattery.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Yes writes 3 to the battery variable, which getPoliniBattery documents as CAN.
                // No, Cancel and closing the dialog do nothing.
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

        // Shown only when the pinger finds a battery and firmware that allow the switch.
        menuItemSwitchBattery.setVisible(false);

        menuOptions.add( menuItemUpgrade );
        menuOptions.add( menuItemDowngrade );
        menuOptions.add( menuItemSwitchBattery );

        menuBar.add( menuOptions );
        menuOptions.setVisible(false);
    }

    /**
     * Each help entry opens a web page in the default browser. Any failure, for example Desktop
     * not being supported on the system, is ignored.
     */
    private void createMenuHelp() {
        JMenu menu = new JMenu(Loader.messageBundle.getString("loader.menu.help"));
        menu.setFont(new Font("Tahoma", Font.PLAIN, 11));

        JMenuItem menuItemHelpEp3 = new JMenuItem(Loader.messageBundle.getString("loader.menu.help.online") + " EP3... ");
        menuItemHelpEp3.setFont(new Font("Tahoma", Font.PLAIN, 11));
        menuItemHelpEp3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent event) {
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
        menuItemHelpEp3Plus.setFont(new Font("Tahoma", Font.PLAIN, 11));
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
     * Finds the board by trying every serial port. Each port is opened at 115200 baud, asked for
     * HWVer and closed again; the first reply containing one of the two board markers becomes the
     * port shown in lblSerialPort. On success it waits 3 s and starts the pinger. With no ports,
     * or no answering board, it shows a warning and leaves the pinger stopped.
     */
    private void scanSerialPorts() {
        log.info("start scanSerialPorts...");
        if (manualPortSet) {
            log.info("Porta impostata manualmente, scansione saltata.");
            return;
        }
        try {
            lblSerialPort.setText("");
            btnUpload.setEnabled(false);
            log.info("send stop pinger.");
            // The pinger is stopped and the port closed first, because the probe below uses the
            // same static Serial connection that the pinger holds.
            stopPinger();
            log.info("close serial connection.");
            Serial.closeConnection();
            String[] ports = SerialPortList.getPortNames();
            log.info("serial ports found: " + Arrays.toString(ports));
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
                if (!portExists) {
                    lblSerialPort.setText("");
                    JOptionPane.showMessageDialog(LoaderForm.this,
                            "La porta " + currentPort + " non \u00e8 pi\u00f9 disponibile. Ricollegare il cavo e riprovare.",
                            "Warning", JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }

            boolean found = false;

            for (String port : ports) {
                // Salta porte già note come non-valide
                if (blacklistedPorts.contains(port)) {
                    log.info("skipping blacklisted port: " + port);
                    continue;
                }

                log.info("check board at serial port: " + port);
                try {
                    TimeoutTimer.timeout = 0;
                    Serial.openConnection(port, SerialPort.BAUDRATE_115200);

                    log.info("send hwver var request: " + port);
                    Serial.sendReadVarString("HWVer");
                    // Waits at most 2 s for a reply with command 22, the code that every variable
                    // read in this class waits for.
                    DataPacket sp = Serial.getSerialResponse((byte) 22, 2000);
                    log.info("close serial connection (2)");
                    Serial.closeConnection();
                    TimeoutTimer.timeout = 0;

                    if (sp != null) {
                        log.info("response: " + sp.data);
                        String data = new String(sp.data).toUpperCase();
                        log.info("response string (toUpperCase): " + data);

                        // Only the first matching port is used; ports later in the list are not
                        // probed.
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
                    try{
                        Serial.closeConnection();
                    }catch(Exception ignored){ }
                }
            }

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

    // The service port is the COM port following the device port
    private String getServicePort() {
		String devicePort = this.lblSerialPort.getText();
		// The name must be COM followed by digits only. For example, COM7 gives COM8, while a name
		// such as /dev/ttyUSB0 comes back unchanged.
		if (devicePort.matches("COM\\d+")) {
			int num = Integer.parseInt(devicePort.substring(3));
			return "COM" + (num+1);
		}
		
		return devicePort;
    }

    /**
     * Recomputes which part rows are visible from the current menu selections and flags. Later
     * calls override earlier ones: all rows are shown first, then the BLE core row only for
     * non-MTI boards, then Loader's noDisplay and noMotor switches hide rows. Finally a motor,
     * display or BLE recovery hides the rows of the other parts and marks its own status with the
     * upload icon.
     */
    private void configureSteps() {
		this.lblRecovery.setVisible(menuItemRecoveryMotor.isSelected() || menuItemRecoveryDisplay.isSelected() || menuItemRecoveryBle.isSelected());
		
		this.setVisibleMotor(true);
		this.setVisibleDisplay(true);
		
		this.setVisibleBleApp(true);
		// The BLE core row is hidden on MTI boards; UpdateManager never runs the core step for
		// them.
		this.setVisibleBleCore(!this.isMTI());

		this.setVisibleDisplay(!Loader.noDisplay);
		this.setVisibleMotor(!Loader.noMotor);
		
		if (UPDATE_RECOVERY_MOTOR || menuItemRecoveryMotor.isSelected()) {
			this.setVisibleDisplay(false);
			this.setVisibleBleCore(false);
			this.setVisibleBleApp(false);
	    	this.lblMotorStatus.setIcon(uploadIcon);
    	}
		
		if (UPDATE_RECOVERY_DISPLAY || menuItemRecoveryDisplay.isSelected()) {
			this.setVisibleMotor(false);
			this.setVisibleBleCore(false);
			this.setVisibleBleApp(false);
	    	this.lblDisplayStatus.setIcon(uploadIcon);
    	}
		
		if (UPDATE_RECOVERY_BLE || menuItemRecoveryBle.isSelected()) {
			this.setVisibleMotor(false);
			this.setVisibleDisplay(false);
		}
    }

    /**
     * Clears firmwareDetected, so a caller waiting on it only sees a detection made by the new
     * pinger. It then re-enables pinging and starts a fresh worker, since a SwingWorker runs only
     * once.
     */
    private void startPinger() {		
    	this.uploadProgressBar.setValue(0);
	    LoaderForm.firmwareDetected = false;
		LoaderForm.ENABLE_PING = true;
		this.pinger = new SerialHardwarePinger();
	    this.pinger.execute();
    }

    /**
     * Clears ENABLE_PING, gives the pinger half a second to notice, then cancels it with
     * interruption and waits for it. Callers use it before their own serial traffic so the
     * pinger's requests do not mix with theirs on the shared port. get on a cancelled worker
     * throws CancellationException, which the catch absorbs together with every other exception,
     * so this method never fails. With no pinger it sleeps about 1 s in all.
     */
    private void stopPinger() {
    	try {
	    	LoaderForm.ENABLE_PING = false;
	    	Thread.sleep(500);
	    	
	        if (this.pinger != null) {
		    	this.pinger.cancel(true);   
	        	this.pinger.get();
	        	this.pinger = null;
	        }
	        
        	Thread.sleep(500);
    	} catch (Exception e) { }
    }

    /**
     * Runs the first part of the motor step on the calling thread, normally UpdateManager's
     * worker. Outside recovery it reboots the board into BIOS, waits up to 15 s (150 × 100 ms) for
     * the pinger to report ON_BIOS, and starts SerialMotorUpdater. Each early exit re-enables the
     * controls and sets UPDATE_FINISHED_MOTOR, plus the error flag for failures. In recovery it
     * needs ON_BIOS and starts the worker at once.
     */
    private void serialMotorUpdate() {
		if (!this.menuItemRecoveryMotor.isSelected()) {
			this.btnUpload.setEnabled(false);
			this.scanButton.setEnabled(false);

			this.menuItemRecoveryMotor.setEnabled(false);
			this.menuItemRecoveryDisplay.setEnabled(false);
			
			this.stopPinger();
			
		    this.currentStep++;
	        this.lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_1"));
		    this.overallProgressBar.setValue(currentStep);
			
		    // Path for version 40000 and up. The board name is fixed here instead of being read
		    // from the BIOS reply, and, unlike the older path, the upload starts after the BIOS
		    // wait without comparing versions.
		    if (LoaderForm.FW_VER_BOARD >= 40000) {
		    	BIOS_BOARD = "MRC2";
		    	
				String url = "/bin/" + Loader.folder + "/" + LoaderForm.BIOS_BOARD + "_" + DISPLAY_TYPE + "/config.properties";
				String onlineVersion = Utils.getMotorVersion(url, Loader.offline);
				
				this.lblMotorOnline.setText(onlineVersion);
				int FW_VER_LOADER = Utils.cleanVersion(onlineVersion);
		
				// A negative cleanVersion result means there is no usable published version. The
				// step ends as failed before the board is rebooted.
				if (FW_VER_LOADER < 0) {
		       		JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.no_update"), "Warning", JOptionPane.WARNING_MESSAGE);
		       		
			       	this.startPinger();
			    	this.btnUpload.setEnabled(true);
			        this.scanButton.setEnabled(true);
					
					this.menuItemRecoveryMotor.setEnabled(true);
					this.menuItemRecoveryDisplay.setEnabled(true);
					this.menuItemRecoveryMotor.setSelected(false);
			        
					this.configureSteps();
					this.UPDATE_FINISHED_MOTOR = true;
					this.UPDATE_FINISHED_WITH_ERROR = true;
					return;
				} 
				
				try { 
					if (!LoaderForm.ON_BIOS) {
						// The reboot should bring up the BIOS. The port is closed so the new
						// pinger reopens it, and SKIP_CHECK_VERSION keeps that pinger away from
						// the display and BLE reads meanwhile.
						Serial.sendReboot();

						Thread.sleep(250);

						try {
							Serial.closeConnection();
						} catch (Exception e) {}
				
						Thread.sleep(100);
						
						this.SKIP_CHECK_VERSION = true;
						// ON_BIOS is cleared before the new pinger starts, so only its fresh
						// reading can end the wait below.
						LoaderForm.ON_BIOS = false;
				    	this.startPinger();
					
						firmwareRetry = 150;
						
						// wait for the pinger to detect the board in BIOS mode
						do {
							if (LoaderForm.ON_BIOS) {
								this.stopPinger();
								
								break;
							} else {
								Thread.sleep(100);
								
								firmwareRetry--;
							}
						} while (firmwareRetry > 0);
						
						if (firmwareRetry <= 0) {
				       		JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.no_bios"), "Error", JOptionPane.WARNING_MESSAGE);
							
							this.btnUpload.setEnabled(true);
							this.scanButton.setEnabled(true);
							
							this.menuItemRecoveryMotor.setEnabled(true);
							this.menuItemRecoveryDisplay.setEnabled(true);
							
							if (this.menuItemRecoveryMotor.isSelected()) {
								this.menuItemRecoveryMotor.setSelected(false);
								this.configureSteps();
							}
							
							this.UPDATE_FINISHED_MOTOR = true;
							this.UPDATE_FINISHED_WITH_ERROR = true;
							return;
						}
					} else {
			       		// A board already in BIOS outside recovery: the user is asked to turn the
			       		// bike on and the step ends as failed.
			       		JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.turn_on_bike"), "Warning", JOptionPane.WARNING_MESSAGE);
			       		
				    	this.startPinger();
				    	this.btnUpload.setEnabled(true);
				        this.scanButton.setEnabled(true);
						
						this.menuItemRecoveryMotor.setEnabled(true);
						this.menuItemRecoveryDisplay.setEnabled(true);
						
						
						if (this.menuItemRecoveryMotor.isSelected()) {
							this.menuItemRecoveryMotor.setSelected(false);
							this.configureSteps();
						}
						this.UPDATE_FINISHED_MOTOR = true;
						this.UPDATE_FINISHED_WITH_ERROR = true;
				        return;
					}
				} catch (Exception e) {
					
				}
		    	
				// Also reached when the reboot sequence throws, because the catch above is empty.
				// In that case the worker's own hardware check decides whether the upload can go
				// on.
				this.motorUpdateWorker = new SerialMotorUpdater();
				this.motorUpdateWorker.execute();
		    		    	
				return;
		    } else {
		    	// For boards above 25500 and below 27700 the odometer is read before the reboot,
		    	// so SerialDatabaseStringWriter can write it back after the parameter upload. An
		    	// empty reply leaves the field null, and nothing is restored.
		    	if (LoaderForm.FW_VER_BOARD > 25500 && LoaderForm.FW_VER_BOARD < 27700) {
			    	try {
				    	String val = this.getOdometerM();
				    	if (!val.isEmpty()) {
				    		odometer = new Value("odometer[m]", val);
				    	}
					} catch (Exception e) {}
		    	}
		    	
		    	try { 
					if (!LoaderForm.ON_BIOS) {
						Serial.sendReboot();

						Thread.sleep(250);

						try {
							Serial.closeConnection();
						} catch (Exception e) {}
				
						Thread.sleep(100);
						
						this.SKIP_CHECK_VERSION = true;
						LoaderForm.ON_BIOS = false;
				    	this.startPinger();
					
						firmwareRetry = 150;
						
						// wait for the pinger to detect the board in BIOS mode
						do {
							if (LoaderForm.ON_BIOS) { 
								this.stopPinger();
								
								String ver = this.getFWVersion();
								
								if (ver.toUpperCase().contains("BIOS")) {
									// The board name is the text before the first hyphen of the
									// BIOS version string; a string containing "BIOS" but no
									// hyphen makes indexOf return -1 and substring throw, which
									// the outer catch reports as no BIOS.
									BIOS_BOARD = ver.substring(0, ver.indexOf("-"));
								}
								
								break;
							} else {
								Thread.sleep(100);
								
								firmwareRetry--;
							}
						} while (firmwareRetry > 0);
						
						if (firmwareRetry <= 0) {
				       		JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.no_bios"), "Error", JOptionPane.WARNING_MESSAGE);

					    	this.btnUpload.setEnabled(true);
					        this.scanButton.setEnabled(true);
							
							this.menuItemRecoveryMotor.setEnabled(true);
							this.menuItemRecoveryDisplay.setEnabled(true);
							
							this.menuItemRecoveryMotor.setSelected(false);
								
							this.configureSteps();
							this.UPDATE_FINISHED_MOTOR = true;
							this.UPDATE_FINISHED_WITH_ERROR = true;
							
							return;
						}
					} else {
			       		JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.turn_on_bike"), "Warning", JOptionPane.WARNING_MESSAGE);
			       		
				    	this.startPinger();
				    	this.btnUpload.setEnabled(true);
				        this.scanButton.setEnabled(true);
						
						this.menuItemRecoveryMotor.setEnabled(true);
						this.menuItemRecoveryDisplay.setEnabled(true);
						
						this.menuItemRecoveryMotor.setSelected(false);

						this.configureSteps();
						this.UPDATE_FINISHED_MOTOR = true;
						this.UPDATE_FINISHED_WITH_ERROR = true;
						
				        return;
					}
				} catch (Exception e) {
					// the reboot or the BIOS version read failed: the board is not known to be in BIOS
		       		JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.no_bios"), "Error", JOptionPane.WARNING_MESSAGE);
			    	this.btnUpload.setEnabled(true);
			        this.scanButton.setEnabled(true);
					this.menuItemRecoveryMotor.setEnabled(true);
					this.menuItemRecoveryDisplay.setEnabled(true);
					this.menuItemRecoveryMotor.setSelected(false);
					this.configureSteps();
					this.UPDATE_FINISHED_MOTOR = true;
					this.UPDATE_FINISHED_WITH_ERROR = true;
					return;
			    }
		    }
		    
		    // A DISPLAY_TYPE or MOTOR_TYPE still unknown is derived from the board name, when the
		    // BIOS reply gave one.
		    if (LoaderForm.DISPLAY_TYPE < 0 && LoaderForm.BIOS_BOARD != null) {
			    // Only the two names listed map to a type. Any other name leaves DISPLAY_TYPE at
			    // -1, and the folder name below then ends in _-1.
			    switch (LoaderForm.BIOS_BOARD) {
					case "MRC1":
						LoaderForm.DISPLAY_TYPE = 0;
						break;
					case "MRC2":
						LoaderForm.DISPLAY_TYPE = 1;
						break;
			    }
		    }

		    // Only the first board name sets a motor type; otherwise MOTOR_TYPE keeps the value
		    // read by the pinger, or -1.
		    if (LoaderForm.MOTOR_TYPE < 0 && LoaderForm.BIOS_BOARD != null) {
			    switch (LoaderForm.BIOS_BOARD) {
					case "MRC1":
						LoaderForm.MOTOR_TYPE = 0;
						break;
			    }
		    }


		    String url;
		    
		    // MTI boards use one shared motor folder. Other boards use <board>_<DISPLAY_TYPE>; for
		    // example, board name B with display type 1 gives /bin/<folder>/B_1/config.properties.
		    if (isMTI()) {
				url = "/bin/" + Loader.folder +"/MTI/Mot/config.properties";
		    } else {
				url = "/bin/" + Loader.folder + "/" + LoaderForm.BIOS_BOARD + "_" + DISPLAY_TYPE + "/config.properties";
		    }
		    
		    String onlineVersion = Utils.getMotorVersion(url, Loader.offline);
		    // The published MTI version carries an MTI- prefix. The board's own version, as the
		    // pinger stores it, is the text after the first hyphen and so has no prefix. Removing
		    // it makes the two comparable.
		    onlineVersion = onlineVersion.replace("MTI-", "");
		    
			this.lblMotorOnline.setText(onlineVersion);
			int FW_VER_LOADER = Utils.cleanVersion(onlineVersion);                  				

			if (FW_VER_LOADER < 0) {
	       		JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.no_update"), "Warning", JOptionPane.WARNING_MESSAGE);

		    	this.startPinger();
		    	this.btnUpload.setEnabled(true);
		        this.scanButton.setEnabled(true);
				
				this.menuItemRecoveryMotor.setEnabled(true);
				this.menuItemRecoveryDisplay.setEnabled(true);
				
				if (this.menuItemRecoveryMotor.isSelected()) {
					this.menuItemRecoveryMotor.setSelected(false);

					this.configureSteps();
				}

				this.UPDATE_FINISHED_MOTOR = true;
				this.UPDATE_FINISHED_WITH_ERROR = true;
				return;
			}
	
			// The board version is compared as the integer Utils.cleanVersion yields, so equal
			// versions skip the upload, start the board's firmware again (it was rebooted into
			// BIOS above) and mark the motor step finished without error.
			if (LoaderForm.FW_VER_BOARD >= FW_VER_LOADER) {
				Serial.sendSetJumpFlag((byte) 1);
				Serial.sendJumpToApplication();
				this.UPDATE_FINISHED_MOTOR = true;
				return;
			}
	
			this.motorUpdateWorker = new SerialMotorUpdater();
			this.motorUpdateWorker.execute();
		} else {
			// Recovery branch. Without BIOS the step fails at once. With BIOS it marks the
			// recovery, disables the controls, stops the pinger and starts SerialMotorUpdater,
			// which picks the image from /bin/RM/.
			if (!LoaderForm.ON_BIOS) {
				this.menuItemRecoveryMotor.setSelected(false);				
	       		JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.update.recovery_bios"), "Info", JOptionPane.WARNING_MESSAGE);
	       		
				this.UPDATE_FINISHED_MOTOR = true;
				this.UPDATE_FINISHED_WITH_ERROR = true;
			} else {
				this.UPDATE_RECOVERY_MOTOR = true;
				this.btnUpload.setEnabled(false);
				this.scanButton.setEnabled(false);
				
				this.menuItemRecoveryMotor.setEnabled(false);
				this.menuItemRecoveryDisplay.setEnabled(false);
				
				this.stopPinger();
				
				this.motorUpdateWorker = new SerialMotorUpdater();
				this.motorUpdateWorker.execute();
			}
		}
	}

	// Display
    private String getDisplayVersion(String filename) {
    	// Reads a small text file holding the published display version, from the MTI or display
    	// folder, shows it in the online column and returns it. The bytes are decoded with the
    	// platform charset and not trimmed. A null stream makes read throw inside the try, so an
    	// unavailable file returns null.
    	String version = null;

    	String url;
	    
	    if (isMTI()) {
			url = "/bin/" + Loader.folder+"/MTI/Display/" + filename;
	    } else {
			url = "/bin/" + Loader.folder+"/DisplayCD/" + filename;
	    }
    	  
        try {
    		InputStream is = Utils.getInputStreamContent(url, Loader.offline);
    		
    		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    		
        	byte[] data = new byte[1024];
        	int nRead;
        	
        	while ((nRead = is.read(data, 0, data.length)) != -1) {
        	  buffer.write(data, 0, nRead);
        	}
        	buffer.flush();
        	
        	version = new String(buffer.toByteArray());
        	lblDisplayOnline.setText(version);
        	
        	return version;
		} catch (Exception e) {}

        return version;
    }

    /**
     * Same lookup for the published BLE app version, from the MTI folder or the common BLE folder.
     */
    private String getBleAppVersion() {                
    	String version = null;

    	String url;
	    
	    if (isMTI()) {
	    	url = "/bin/" + Loader.folder+"/MTI/Ble/ble.txt";
	    } else {
	    	url = "/bin/" + Loader.folder+"/Ble/ble.txt";
	    }
	    
	    // In Loader's test mode the path is fixed and Loader.offline is set to true for the rest
	    // of the run. Every later call in this class that passes Loader.offline then passes true.
	    if (Loader.testPier) {
	    	url = "/bin/Pier/MTI/Ble/ble.txt";
	    	Loader.offline = true;
	    }
	    
        try {
    		InputStream is = Utils.getInputStreamContent(url, Loader.offline);
    		
    		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    		
        	byte[] data = new byte[1024];
        	int nRead;
        	
        	while ((nRead = is.read(data, 0, data.length)) != -1) {
        	  buffer.write(data, 0, nRead);
        	}
        	buffer.flush();
        	
        	version = new String(buffer.toByteArray());
        	lblBleAppOnline.setText(version);

        	return version;
		} catch (Exception e) {}

        return version;
    }    

    /**
     * Same lookup for the published BLE core version. There is no MTI path, because the core step
     * never runs on MTI boards.
     */
    private String getBleCoreVersion() {                
    	String version = null;
        
        try {
    		InputStream is = Utils.getInputStreamContent("/bin/" + Loader.folder + "/Ble/bleCore.txt", Loader.offline);
    		
    		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    		
        	byte[] data = new byte[1024];
        	int nRead;
        	
        	while ((nRead = is.read(data, 0, data.length)) != -1) {
        	  buffer.write(data, 0, nRead);
        	}
        	buffer.flush();
        	
        	version = new String(buffer.toByteArray());
        	lblBleCoreOnline.setText(version);

        	return version;
		} catch (Exception e) {}

        return version;
    }

    /**
     * Decides whether the display step goes ahead, and refreshes DISPLAY_FAMILY from the board. It
     * returns false with a message when there is no internet connection or the display already has
     * the published version or a newer one, and false without a message when the published version
     * cannot be read. A display that gives no readable version (curr of 0 or less) is always
     * updated.
     */
    private boolean checkDisplayVersion() {
    	if (!Utils.checkInternetConnection()) {           		
	    	JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.server.no_connection"), "Error", JOptionPane.ERROR_MESSAGE);
	    	this.UPDATE_FINISHED_WITH_ERROR = true;
	    	return false;
    	}

		String displayVersion = "";
		
		try {
			displayVersion = this.getSerialDisplayVersion();
		} catch (Exception e1) {
			displayVersion = "";
		}
    	
        DISPLAY_FAMILY = this.getDisplayFamily();
        
    	String displayFilename = "display.txt";
        // Family 2 or more uses displayV<family>.txt; for example, family 3 gives displayV3.txt.
        // Family -1, 0 or 1 keeps display.txt.
        if (DISPLAY_FAMILY >= 2) {
        	displayFilename = "displayV" + DISPLAY_FAMILY + ".txt";
        }

        // Display type 2 picks its file from the version in the grid, not from the one just read.
        // Numbers from 20000 to 29999 use displayV3.txt and numbers from 50000 to 59999 use
        // displayV7.txt, overriding the family choice.
        int displayVersionNumber = Utils.cleanVersion(this.lblDisplayLocal.getText());
        if (DISPLAY_TYPE == 2 && displayVersionNumber >= 20000 && displayVersionNumber < 30000) {
        	displayFilename = "displayV3.txt";
        } else if (DISPLAY_TYPE == 2 && displayVersionNumber >= 50000 && displayVersionNumber < 60000) {
        	displayFilename = "displayV7.txt";
        }

        int curr = Utils.cleanVersion(displayVersion);
        
        if (curr > 0) {
	        String latest = this.getDisplayVersion(displayFilename);
	        
	        int last = Utils.cleanVersion(latest);
	
	        // A failed server lookup ends the display step as failed, without a message of its own.
	        if (last < 0) {
	        	this.UPDATE_FINISHED_WITH_ERROR = true;
	   			return false; //TODO Check del server fallito
			}
	
			if (curr >= last) {
				JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.display.latest"), "Error", JOptionPane.ERROR_MESSAGE); 
				return false;
			}
        }
		
        return true;
    }

    /**
     * Prepares the display step on UpdateManager's thread: it disables the controls and stops the
     * pinger. It then checks in order that the board is not in BIOS, that the display type is 1 or
     * more, that the family can be written in recovery or the version check passes outside it, and
     * that a family below 2 is not on a CAN battery. Only when all pass does SerialDisplayUpdater
     * start. Every exit sets UPDATE_FINISHED_DISPLAY.
     */
    private void serialUpdateDisplay() {
	    this.btnUpload.setEnabled(false);
	    this.scanButton.setEnabled(false);

		this.menuItemRecoveryMotor.setEnabled(false);
		this.menuItemRecoveryDisplay.setEnabled(false);
	    
	    this.stopPinger();
	    
	    this.currentStep++;
        this.lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_1.display"));
	    this.overallProgressBar.setValue(currentStep);
	    	    	    
        try { 
			if (LoaderForm.ON_BIOS) {
	       		JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.turn_on_bike"), "Warning", JOptionPane.WARNING_MESSAGE);
	       		
		    	this.startPinger();
		    	this.btnUpload.setEnabled(true);
		        this.scanButton.setEnabled(true);
				
				this.menuItemRecoveryMotor.setEnabled(true);
				this.menuItemRecoveryMotor.setSelected(false);
				this.menuItemRecoveryDisplay.setEnabled(true);
								
				this.UPDATE_FINISHED_WITH_ERROR = true;
				this.UPDATE_FINISHED_DISPLAY = true;
		        return;
			}
        } catch (Exception e) {}

        try {
        	DISPLAY_TYPE = this.getDisplayType();
        } catch (Exception e1) {
        	DISPLAY_TYPE = -1;
        }		        

        // A missing or unreadable type gives -1, and type 0 means no display. Both end the step
        // without the error flag.
        if (DISPLAY_TYPE < 1) {
       		JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.display.no_update"), "Warning", JOptionPane.WARNING_MESSAGE);

	    	this.startPinger();
	    	this.btnUpload.setEnabled(true);
	        this.scanButton.setEnabled(true);
			
			this.menuItemRecoveryMotor.setEnabled(true);
			this.menuItemRecoveryDisplay.setEnabled(true);

			this.menuItemRecoveryMotor.setSelected(false);
			
			this.UPDATE_FINISHED_DISPLAY = true;
			return;
		}

        // In recovery, the family chosen in the recovery dialog is written to the board first. A
        // write not answered with command 2 within 200 ms ends the step as failed.
        if (this.menuItemRecoveryDisplay.isSelected()) {
        	try {
				Serial.sendWriteVarString("displayFamily", LoaderForm.DISPLAY_FAMILY + "");

				DataPacket sp = Serial.getSerialResponse((byte) 2, 200L);
				
				if (sp == null) {
					JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.display.family.error"), "Warning", JOptionPane.WARNING_MESSAGE);

					this.startPinger();
			    	this.btnUpload.setEnabled(true);
			        this.scanButton.setEnabled(true);
					
					this.menuItemRecoveryMotor.setEnabled(true);
					this.menuItemRecoveryDisplay.setEnabled(true);
					
					this.UPDATE_FINISHED_WITH_ERROR = true;
					this.UPDATE_FINISHED_DISPLAY = true;
					return;
				}
        	} catch (Exception e) {
				JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.display.family.error"), "Warning", JOptionPane.WARNING_MESSAGE);

				this.startPinger();
		    	this.btnUpload.setEnabled(true);
		        this.scanButton.setEnabled(true);
				
				this.menuItemRecoveryMotor.setEnabled(true);
				this.menuItemRecoveryDisplay.setEnabled(true);
				
				this.UPDATE_FINISHED_WITH_ERROR = true;
				this.UPDATE_FINISHED_DISPLAY = true;
				return;
        	}
        } else {
	        if (!this.checkDisplayVersion()) {
		    	this.startPinger();
		    	this.btnUpload.setEnabled(true);
		        this.scanButton.setEnabled(true);
				this.menuItemRecoveryMotor.setEnabled(true);
				this.menuItemRecoveryDisplay.setEnabled(true);
	        	this.UPDATE_FINISHED_DISPLAY = true;
	        	return; 
	        }
        }

        try {	        
            // A display of a family below 2 on a CAN battery is not updated. The step ends as
            // finished without the error flag.
            if (DISPLAY_FAMILY < 2) {
    	        int PoliniBattery = this.getPoliniBattery();
    	        if (PoliniBattery == Constants.BATTERY_CAN) {
    	       		JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.display.family.battery"), "Warning", JOptionPane.WARNING_MESSAGE);
    	       			    	       		
                	this.UPDATE_FINISHED_DISPLAY = true;
                	return;
    	        }
            }
		} catch (Exception e1) {}
        
        this.displayUpdateWorker = new SerialDisplayUpdater();
        this.displayUpdateWorker.execute();
    }

    /**
     * Sends the frames of one display packet one at a time, waiting up to 25 s after each for a
     * reply with the given command; the reply must read N. A missing reply returns false, and any
     * other text is thrown and caught, which also gives false. The result is true only when every
     * frame was acknowledged.
     */
    private boolean sendConsoleFrames(DisplayPacket dp, byte cmd) {
    	DataPacket sp = null;
    	
    	try {                		
            for (int i = 0; i < dp.getFrameNumber(); i++) {
                Serial.writeBytes(dp.getFrame(i));
                sp = Serial.getSerialResponse(cmd, 25000L);

                if (sp == null) {
                	return false;
                }

                String r = new String(sp.data).trim();
        		if (!r.equals("N")) {
        			throw new Exception("ERRORE RICEZIONE");
        		}
            }   

            return true;
		} catch (Exception e) {}
    	
    	return false;
    }

    /**
     * Waits up to 20 s for one reply with the given command and compares its trimmed text with the
     * expected value. A timeout, a different text or any exception gives false.
     */
    private boolean checkDisplayResponse(byte cmd, String value) {
    	try {
        	DataPacket sp = Serial.getSerialResponse(cmd, 20000L);
        			
        	if (sp == null) {
        		return false;
        	}
        			
        	String response = new String(sp.data).trim();
        	if (response.equals(value)) {
        		return true;
        	}
    	} catch (Exception e) {}
    	
    	return false;
    }

    /**
     * The MTI flag is set by the pinger as soon as the board reports an MTI firmware.
     */
    private boolean isMTI() {
        return IS_MTI;
    }

    /**
     * Shows or hides the four cells of the motor row. GridLayout still reserves their cells, so
     * the other rows do not move.
     */
    private void setVisibleMotor(boolean visible) {
        lblMotor.setVisible(visible);
        lblMotorLocal.setVisible(visible);
        lblMotorOnline.setVisible(visible);
        lblMotorStatus.setVisible(visible);
    }

    private void setVisibleDisplay(boolean visible) {
        lblDisplay.setVisible(visible);
        lblDisplayLocal.setVisible(visible);
        lblDisplayOnline.setVisible(visible);
        lblDisplayStatus.setVisible(visible);
    }

    private void setVisibleBleCore(boolean visible) {
        lblBleCore.setVisible(visible);
        lblBleCoreLocal.setVisible(visible);
        lblBleCoreOnline.setVisible(visible);
        lblBleCoreStatus.setVisible(visible);
    }

    private void setVisibleBleApp(boolean visible) {
        lblBleApp.setVisible(visible);
        lblBleAppLocal.setVisible(visible);
        lblBleAppOnline.setVisible(visible);
        lblBleAppStatus.setVisible(visible);
    }

    /**
     * Back and Next are switched together. The pinger enables them once firmware is found, and
     * UpdateManager disables them during an update.
     */
    private void setNavigationEnabled(boolean enabled) {
        btnNext.setEnabled(enabled);
        btnBack.setEnabled(enabled);
    }

    /**
     * Attende 40 secondi il riavvio della scheda, mostrando il tempo trascorso sulla barra di
     * upload.
     */
    private void waitRestart() {
        long timeStart = System.currentTimeMillis();
        int MILLIS_TIMEOUT = (40 * 1000);
        uploadProgressBar.setString(Loader.messageBundle.getString("loader.step_5.ble.core"));
        uploadProgressBar.setStringPainted(true);
        uploadProgressBar.setForeground(Color.yellow);
        uploadProgressBar.setMaximum(MILLIS_TIMEOUT);
        uploadProgressBar.setValue(0);
        uploadProgressBar.setMinimum(0);
        System.out.print("waiting restart board");
        // The bar counts elapsed milliseconds against a maximum of 40000 and moves every 2 s,
        // about 20 updates in all. Afterwards the text, the colour and the value are restored; the
        // maximum stays at 40000.
        while (timeStart + MILLIS_TIMEOUT > System.currentTimeMillis()) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            System.out.print(".");
            uploadProgressBar.setValue((int) (System.currentTimeMillis() - timeStart));
        }
        System.out.println();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        uploadProgressBar.setString("");
        uploadProgressBar.setStringPainted(false);
        uploadProgressBar.setForeground(new Color(0, 202, 231));
        uploadProgressBar.setMaximum(MILLIS_TIMEOUT);
        uploadProgressBar.setValue(0);
    }

    /**
     * Legge "FWVer" dalla scheda, es. "EP3-4.65.02" o "MRC2-BIOS-1.00" (maiuscolo); null se non
     * risponde. Se la richiesta non parte la porta viene chiusa, così il pinger la riapre.
     */
    private String getFWVersion() throws Exception {
        String version = null;
        if (!Serial.sendReadVarString("FWVer")) {
            Serial.closeConnection();
            return null;
        }
        // Waits 200 ms for the reply with command 22. The echoed variable name is removed before
        // trimming and upper-casing, as in every variable getter below.
        DataPacket sp = Serial.getSerialResponse((byte) 22, 200L);
        if (sp != null) {
            String tmp = new String(sp.data);
            tmp = tmp.replace("FWVer", "").trim().toUpperCase();
            version = tmp;
        }
        return version;
    }

    /**
     * Tipo di batteria collegata (1 = UART, 3 = CAN); -1 se non letto.
     */
    private int getPoliniBattery() {
        int poliniBattery = -1;
        try {
            DataPacket sp = null;
            if (Serial.sendReadVarString("PoliniBattery")) {
                sp = Serial.getSerialResponse((byte) 22, 200L);
                if (sp != null) {
                    String tmp = new String(sp.data);
                    tmp = tmp.replace("PoliniBattery", "").trim().toUpperCase();
                    // A non-numeric reply throws NumberFormatException inside the try and gives
                    // -1, like a missing reply.
                    poliniBattery = Integer.parseInt(tmp);
                }
            }
        } catch (Exception e) {
            poliniBattery = -1;
        }
        return poliniBattery;
    }

    /**
     * Stato della batteria CAN ("0" = non ancora pronta); "" se la scheda non risponde.
     */
    private String getGwBatteryReady() throws Exception {
        // Unlike the int getters, exceptions from the port reach the caller here. A failed send or
        // a missing reply gives the empty string.
        String value = "";
        if (Serial.sendReadVarString("gwBatteryReady")) {
            DataPacket sp = Serial.getSerialResponse((byte) 22, 200L);
            if (sp != null) {
                String tmp = new String(sp.data);
                tmp = tmp.replace("gwBatteryReady", "").trim().toUpperCase();
                value = tmp;
            }
        }
        return value;
    }

    /**
     * Famiglia del display; -1 se non si riesce a leggerla.
     */
    private int getDisplayFamily() {
        int displayFamily = -1;
        try {
            DataPacket sp = null;
            if (Serial.sendReadVarString("displayFamily")) {
                sp = Serial.getSerialResponse((byte) 22, 200L);
                if (sp != null) {
                    String tmp = new String(sp.data);
                    tmp = tmp.replace("displayFamily", "").trim().toUpperCase();
                    displayFamily = Integer.parseInt(tmp);
                }
            }
        } catch (Exception e) {
            displayFamily = -1;
        }
        return displayFamily;
    }

    /**
     * Versione firmware del display letta dalla scheda, es. "1.01.41"; "" se la scheda non risponde.
     */
    private String getSerialDisplayVersion() throws Exception {
        String version = "";
        if (Serial.sendReadVarString("displayFw")) {
            DataPacket sp = Serial.getSerialResponse((byte) 22, 200L);
            if (sp != null) {
                String tmp = new String(sp.data);
                tmp = tmp.replace("displayFw", "").trim().toUpperCase();
                version = tmp;
            }
        }
        return version;
    }

    /**
     * Bluetooth del display: 0 = disabilitato, 1 = abilitato; -1 se non si riesce a leggerlo.
     */
    private int getCdBtEnabled() {
        int bt = -1;
        try {
            DataPacket sp = null;
            if (Serial.sendReadVarString("cd.btEnabled")) {
                sp = Serial.getSerialResponse((byte) 22, 200L);
                if (sp != null) {
                    String tmp = new String(sp.data);
                    tmp = tmp.replace("cd.btEnabled", "").trim().toUpperCase();
                    bt = Integer.parseInt(tmp);
                }
            }
        } catch (Exception e) {
            bt = -1;
        }
        return bt;
    }

    /**
     * Versione del core BLE, es. "1.00.00.00"; mai null: "" se la scheda non risponde.
     */
    private String getBtVersion() throws Exception {
        String version = "";
        if (Serial.sendReadVarString("btVersion")) {
            DataPacket sp = Serial.getSerialResponse((byte) 22, 200L);
            if (sp != null) {
                String tmp = new String(sp.data);
                tmp = tmp.replace("btVersion", "").trim().toUpperCase();
                version = tmp;
            }
        }
        return version;
    }

    /**
     * Versione dell'app BLE, es. "1.00.00"; mai null: "" se la scheda non risponde.
     */
    private String getBtFwVersion() throws Exception {
        String version = "";
        if (Serial.sendReadVarString("btFwVer")) {
            DataPacket sp = Serial.getSerialResponse((byte) 22, 200L);
            if (sp != null) {
                String tmp = new String(sp.data);
                tmp = tmp.replace("btFwVer", "").trim().toUpperCase();
                version = tmp;
            }
        }
        return version;
    }

    /**
     * Tipo di display (PoliniDisplay); -1 se la scheda non risponde, una risposta non numerica
     * lancia NumberFormatException.
     */
    private int getDisplayType() throws Exception {
        int displayType = -1;
        if (Serial.sendReadVarString("PoliniDisplay")) {
            DataPacket sp = Serial.getSerialResponse((byte) 22, 200L);
            if (sp != null) {
                String tmp = new String(sp.data);
                tmp = tmp.replace("PoliniDisplay", "").trim().toUpperCase();
                displayType = Integer.parseInt(tmp);
            }
        }
        return displayType;
    }

    /**
     * Odometro in metri; "" se la scheda non risponde.
     */
    private String getOdometerM() throws Exception {
        String value = "";
        if (Serial.sendReadVarString("odometer[m]")) {
            DataPacket sp = Serial.getSerialResponse((byte) 22, 200L);
            if (sp != null) {
                String tmp = new String(sp.data);
                tmp = tmp.replace("odometer[m]", "").trim().toUpperCase();
                value = tmp;
            }
        }
        return value;
    }

    /**
     * True once the display answers again with its firmware version after the update.
     */
    private boolean displayReady() {
        try {
            return !getSerialDisplayVersion().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Arbitra le operazioni per effettuare l'update del BLE Core tramite connessione SERIALE.
     */
    private void serialUpdateBleCore() {
        // Starts the BLE core worker without stopping the pinger; the worker stops it itself
        // before touching the port.
        changeLogForm.dispose();
        bleCoreUpdateWorker = new SerialBleCoreUpdater();
        bleCoreUpdateWorker.execute();
    }

    /**
     * Arbitra le operazioni per effettuare l'update del BLE tramite connessione SERIALE.
     */
    private void serialUpdateBle() {
        // The change-log window is closed because the BLE steps show none. The pinger is stopped
        // before the BIOS check and the display-type read use the port.
        changeLogForm.dispose();
        btnUpload.setEnabled(false);
        scanButton.setEnabled(false);
        menuItemRecoveryMotor.setEnabled(false);
        menuItemRecoveryDisplay.setEnabled(false);
        stopPinger();
        currentStep++;
        lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_1.ble"));
        overallProgressBar.setValue(currentStep);

        // con la scheda in BIOS il BLE non risponde
        if (ON_BIOS) {
            JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.turn_on_bike"), "Warning", JOptionPane.WARNING_MESSAGE);
            startPinger();
            btnUpload.setEnabled(true);
            scanButton.setEnabled(true);
            menuItemRecoveryMotor.setEnabled(true);
            menuItemRecoveryMotor.setSelected(false);
            menuItemRecoveryDisplay.setEnabled(true);
            UPDATE_FINISHED_WITH_ERROR = true;
            UPDATE_FINISHED_BLE_APP = true;
            return;
        }

        try {
            DISPLAY_TYPE = getDisplayType();
        } catch (Exception e) {
        }

        // Type 0 or an unreadable type ends the BLE app step as finished without the error flag.
        if (DISPLAY_TYPE < 1) {
            JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.ble.no_update"), "Warning", JOptionPane.WARNING_MESSAGE);
            startPinger();
            btnUpload.setEnabled(true);
            scanButton.setEnabled(true);
            menuItemRecoveryMotor.setEnabled(true);
            menuItemRecoveryDisplay.setEnabled(true);
            menuItemRecoveryMotor.setSelected(false);
            UPDATE_FINISHED_BLE_APP = true;
            return;
        }

        bleAppUpdateWorker = new SerialBleAppUpdater();
        bleAppUpdateWorker.execute();
    }

    /**
     * Same checks as serialUpdateBle, then the MTI BLE app upload (SerialBleMTIUpdater, from the
     * Pier test folder when Loader.testPier is set).
     */
    private void serialUpdateBleMTI() {
        // Same checks as serialUpdateBle; Loader's test flag is passed on and decides which folder
        // the MTI worker downloads from.
        changeLogForm.dispose();
        btnUpload.setEnabled(false);
        scanButton.setEnabled(false);
        menuItemRecoveryMotor.setEnabled(false);
        menuItemRecoveryDisplay.setEnabled(false);
        stopPinger();
        currentStep++;
        lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_1.ble"));
        overallProgressBar.setValue(currentStep);

        // con la scheda in BIOS il BLE non risponde
        if (ON_BIOS) {
            JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.turn_on_bike"), "Warning", JOptionPane.WARNING_MESSAGE);
            startPinger();
            btnUpload.setEnabled(true);
            scanButton.setEnabled(true);
            menuItemRecoveryMotor.setEnabled(true);
            menuItemRecoveryMotor.setSelected(false);
            menuItemRecoveryDisplay.setEnabled(true);
            UPDATE_FINISHED_WITH_ERROR = true;
            UPDATE_FINISHED_BLE_APP = true;
            return;
        }

        try {
            DISPLAY_TYPE = getDisplayType();
        } catch (Exception e) {
        }

        if (DISPLAY_TYPE < 1) {
            JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.ble.no_update"), "Warning", JOptionPane.WARNING_MESSAGE);
            startPinger();
            btnUpload.setEnabled(true);
            scanButton.setEnabled(true);
            menuItemRecoveryMotor.setEnabled(true);
            menuItemRecoveryDisplay.setEnabled(true);
            menuItemRecoveryMotor.setSelected(false);
            UPDATE_FINISHED_BLE_APP = true;
            return;
        }

        SerialBleMTIUpdater bleMTIUpdateWorker = new SerialBleMTIUpdater(Loader.testPier);
        bleMTIUpdateWorker.execute();
    }

    /**
     * Closes the serial port on a helper thread and waits for it at most timeout ms, so a port
     * that hangs while closing cannot block the update.
     */
    private void closeSerialWithTimeout(int timeout) {
        Thread closer = new Thread(() -> {
            try {
                Serial.closeConnection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "closeSerialWithTimeout");
        // A daemon thread, so a close that never returns cannot keep the JVM alive. The method
        // then just logs and goes on with the port possibly still held.
        closer.setDaemon(true);
        closer.start();
        try {
            closer.join(timeout);
        } catch (InterruptedException e) {
        }
        if (closer.isAlive()) {
            System.out.println("serial port not closed within " + timeout + " ms");
        }
    }

    private String createTitle() {
        return Loader.messageBundle.getString("loader.title") + "  [" + Release.LOADER_VERSION + "]";
    }

    /**
     * Windows release as major * 10 + minor (61 = Windows 7, 100 = Windows 10 and 11); -1 for the
     * releases older than Windows 7, which are not supported. Other systems give 0.
     */
    private int getWindowsVersion() {
        String osName = System.getProperty("os.name", "");
        if (!osName.toLowerCase(Locale.ROOT).startsWith("windows")) {
            return 0;
        }
        try {
            String[] parts = System.getProperty("os.version", "").split("\\.");
            int major = Integer.parseInt(parts[0].trim());
            int minor = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
            // os.version 6.1 gives 61 and 10.0 gives 100, while 6.0 gives 60 and therefore -1. A
            // version without a dot, such as 10, is read as major 10 and minor 0, and a
            // non-numeric part gives 0.
            int version = major * 10 + minor;
            if (version < 61) {
                return -1;
            }
            return version;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

	/**
	 * Uploads the BLE app to a non-MTI board through the board's serial pass-through. It downloads
	 * ble.uwc, turns it into hex text chunks and sets mode_BT and USB_Trough_BT. After reopening
	 * the port it sends AT commands that the message keys name as erase, open, write and close.
	 * Success sets UPDATE_FINISHED_BLE_APP; every failure goes through stopUpdate.
	 */
	public class SerialBleAppUpdater extends SwingWorker<Void, Void> {

		/**
		 * Shared failure exit. It shows the cause in the message line and in a dialog with the
		 * restart hint, re-enables the controls and restarts the pinger. It sets the error flag
		 * and the BLE app finished flag, which end UpdateManager's wait. cancel(true) then
		 * interrupts this worker's own thread, so callers return right after.
		 */
		private void stopUpdate(String stopCause) {
			try {
				lblMessage.setText(stopCause);
				Thread.sleep(100);
			} catch (InterruptedException ex) {
			}

			btnUpload.setEnabled(true);
			scanButton.setEnabled(true);
			menuItemRecoveryMotor.setEnabled(true);
			menuItemRecoveryDisplay.setEnabled(true);
			if (menuItemRecoveryMotor.isSelected()) {
				menuItemRecoveryMotor.setSelected(false);
				configureSteps();
			}

			// avvisa operatore ed esci
			JOptionPane.showMessageDialog(null, stopCause + Loader.messageBundle.getString("loader.ble.restart"), "Error", JOptionPane.ERROR_MESSAGE);

			startPinger();

			UPDATE_FINISHED_WITH_ERROR = true;
			UPDATE_FINISHED_BLE_APP = true;
			cancel(true);
		}

		@Override
		protected Void doInBackground() throws Exception {
			Thread.currentThread().setName(this.getClass().getName());
			String strBle = null;
			InputStream prg = null;
			String remoteBaseUrl;

			uploadProgressBar.setValue(0);

			// leggi il nuovo firmware del Ble Card richiedendolo al server
			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_2.ble"));
			overallProgressBar.setValue(currentStep);
			try {
				remoteBaseUrl = "/bin/" + Loader.folder + "/Ble/";
				prg = Utils.getInputStreamContent(remoteBaseUrl + "ble.uwc", Loader.offline);
				if (prg == null)
					throw new IOException("bin not found");
			} catch (IOException ex) {
				stopUpdate(Loader.messageBundle.getString("loader.ble.no_firmware"));
				return null;
			}

			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_3.ble"));
			overallProgressBar.setValue(currentStep);
			// convert .bin file to string
			String[] bleCodeSplitLine = null;
			try {
				StringBuilder strBuilder = new StringBuilder();
				while (true) {
					// Each byte becomes two lower-case hex digits; for example, 0x0A gives 0a. The
					// text is twice the file length before Utils.splitString cuts it, called with
					// 100.
					int i = prg.read();
					if (i == -1) {
						break;
					}
					// conver to hex
					strBuilder.append(String.format("%02x", i & 0xff));
				}
				strBle = strBuilder.toString();
				bleCodeSplitLine = Utils.splitString(strBle, 100);
			} catch (Exception ex) {
				stopUpdate(Loader.messageBundle.getString("loader.ble.error_prepare"));
				return null;
			}

			// apertura file, ogni packet, chiusura file
			uploadProgressBar.setMaximum(bleCodeSplitLine.length + 2);

			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_4.ble"));
			overallProgressBar.setValue(currentStep);
			// connect the ble-card
			try {
				// The pinger is stopped again here, because an earlier step in the same update may
				// have restarted it.
				stopPinger();

				Thread.sleep(500);
				boolean res;

				// set ble mode
				res = Serial.sendWriteVarString("mode_BT", "1");

				if (res == false) {
					// The number after error_connection tells the exits apart: 1 and 2 for the two
					// variable writes, 3 when no pass found the port open, 4 for the at check, 5
					// for any exception.
					stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 1");
					return null;
				}

				// enable ble uart mode
				res = Serial.sendWriteVarString("USB_Trough_BT", "1");

				if (res == false) {
					stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 2");
					return null;
				}

				Thread.sleep(100);

				try {
					// The port is closed after switching to pass-through. After the 7 s pause the
					// loop below makes at most 11 passes: a pass with the port closed waits 1 s
					// and reopens it by name, and the first pass that finds it open runs the whole
					// upload.
					Serial.closeConnection();
				} catch (Exception ex) {
				}

				Thread.sleep(7000);

				// now we need to wait the computer to detect the new serial
				// port
				boolean uploaded = false;
				int i = 0;
				do {
					if (Serial.isOpened()) {
						Thread.sleep(200);
						// at is a plain check that the module answers; a failed send ends the
						// upload with code 4.
						res = Serial.sendBleCommand("at\r\n");
						if (!res) {
							stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 4");
							return null;
						}

						currentStep++;
						lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_5.ble"));
						overallProgressBar.setValue(currentStep);

						// at&f *
						res = Serial.sendBleCommand("at&f *\r\n");
						if (!res) {
							stopUpdate(Loader.messageBundle.getString("loader.ble.error_erase"));
							return null;
						}

						currentStep++;
						lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_6.ble"));
						overallProgressBar.setValue(currentStep);

						uploadProgressBar.setString(Loader.messageBundle.getString("loader.ble_progress"));

						int uploadProgressCounter = 0;

						// at+fow "$autorun$"
						res = Serial.sendBleCommand("at+fow \"$autorun$\"\r\n");
						if (!res) {
							stopUpdate(Loader.messageBundle.getString("loader.ble.error_upload_open"));
							return null;
						}
						uploadProgressCounter++;
						uploadProgressBar.setValue(uploadProgressCounter);

						// upload packets
						for (int p = 0; p < bleCodeSplitLine.length; p++) {
							// Each chunk goes in its own at+fwrh command between quotes; the bar
							// moves by one for each accepted chunk.
							res = Serial.sendBleCommand("at+fwrh \"" + bleCodeSplitLine[p] + "\"\r\n");
							if (!res) {
								stopUpdate(Loader.messageBundle.getString("loader.ble.error_upload_upload"));
								return null;
							}

							uploadProgressCounter++;
							uploadProgressBar.setValue(uploadProgressCounter);
						}

						// close file
						res = Serial.sendBleCommand("at+fcl\r\n");
						if (!res) {
							stopUpdate(Loader.messageBundle.getString("loader.ble.error_upload_close"));
							return null;
						}
						uploadProgressCounter++;
						uploadProgressBar.setValue(uploadProgressCounter);

						uploaded = true;
						break;
					}

					Thread.sleep(1000);
					try {
						Serial.openConnection(lblSerialPort.getText(), SerialPort.BAUDRATE_115200);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} while (++i <= 10);

				if (!uploaded) {
					stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 3");
					return null;
				}

			} catch (Exception ex) {
				stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 5");
				// ritorna un errore
				return null;
			}

			Thread.sleep(100);

			UPDATE_FINISHED_BLE_APP = true;

			return null;
		}
	}

	/**
	 * Same downloads, AT commands and error codes as SerialBleAppUpdater, line for line. The MTI
	 * BLE step of UpdateManager runs SerialBleMTIUpdater, not this worker.
	 */
	public class SerialBleAppUpdaterMTI extends SwingWorker<Void, Void> {

		private void stopUpdate(String stopCause) {
			try {
				lblMessage.setText(stopCause);
				Thread.sleep(100);
			} catch (InterruptedException ex) {
			}

			btnUpload.setEnabled(true);
			scanButton.setEnabled(true);
			menuItemRecoveryMotor.setEnabled(true);
			menuItemRecoveryDisplay.setEnabled(true);
			if (menuItemRecoveryMotor.isSelected()) {
				menuItemRecoveryMotor.setSelected(false);
				configureSteps();
			}

			// avvisa operatore ed esci
			JOptionPane.showMessageDialog(null, stopCause + Loader.messageBundle.getString("loader.ble.restart"), "Error", JOptionPane.ERROR_MESSAGE);

			startPinger();

			UPDATE_FINISHED_WITH_ERROR = true;
			UPDATE_FINISHED_BLE_APP = true;
			cancel(true);
		}

		@Override
		protected Void doInBackground() throws Exception {
			Thread.currentThread().setName(this.getClass().getName());
			String strBle = null;
			InputStream prg = null;
			String remoteBaseUrl;

			uploadProgressBar.setValue(0);

			// leggi il nuovo firmware del Ble Card richiedendolo al server
			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_2.ble"));
			overallProgressBar.setValue(currentStep);
			try {
				remoteBaseUrl = "/bin/" + Loader.folder + "/Ble/";
				prg = Utils.getInputStreamContent(remoteBaseUrl + "ble.uwc", Loader.offline);
				if (prg == null)
					throw new IOException("bin not found");
			} catch (IOException ex) {
				stopUpdate(Loader.messageBundle.getString("loader.ble.no_firmware"));
				return null;
			}

			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_3.ble"));
			overallProgressBar.setValue(currentStep);
			// convert .bin file to string
			String[] bleCodeSplitLine = null;
			try {
				StringBuilder strBuilder = new StringBuilder();
				while (true) {
					int i = prg.read();
					if (i == -1) {
						break;
					}
					// conver to hex
					strBuilder.append(String.format("%02x", i & 0xff));
				}
				strBle = strBuilder.toString();
				bleCodeSplitLine = Utils.splitString(strBle, 100);
			} catch (Exception ex) {
				stopUpdate(Loader.messageBundle.getString("loader.ble.error_prepare"));
				return null;
			}

			// apertura file, ogni packet, chiusura file
			uploadProgressBar.setMaximum(bleCodeSplitLine.length + 2);

			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_4.ble"));
			overallProgressBar.setValue(currentStep);
			// connect the ble-card
			try {
				stopPinger();

				Thread.sleep(500);
				boolean res;

				// set ble mode
				res = Serial.sendWriteVarString("mode_BT", "1");

				if (res == false) {
					stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 1");
					return null;
				}

				// enable ble uart mode
				res = Serial.sendWriteVarString("USB_Trough_BT", "1");

				if (res == false) {
					stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 2");
					return null;
				}

				Thread.sleep(100);

				try {
					Serial.closeConnection();
				} catch (Exception ex) {
				}

				Thread.sleep(7000);

				// now we need to wait the computer to detect the new serial
				// port
				boolean uploaded = false;
				int i = 0;
				do {
					if (Serial.isOpened()) {
						Thread.sleep(200);
						res = Serial.sendBleCommand("at\r\n");
						if (!res) {
							stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 4");
							return null;
						}

						currentStep++;
						lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_5.ble"));
						overallProgressBar.setValue(currentStep);

						// at&f *
						res = Serial.sendBleCommand("at&f *\r\n");
						if (!res) {
							stopUpdate(Loader.messageBundle.getString("loader.ble.error_erase"));
							return null;
						}

						currentStep++;
						lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_6.ble"));
						overallProgressBar.setValue(currentStep);

						uploadProgressBar.setString(Loader.messageBundle.getString("loader.ble_progress"));

						int uploadProgressCounter = 0;

						// at+fow "$autorun$"
						res = Serial.sendBleCommand("at+fow \"$autorun$\"\r\n");
						if (!res) {
							stopUpdate(Loader.messageBundle.getString("loader.ble.error_upload_open"));
							return null;
						}
						uploadProgressCounter++;
						uploadProgressBar.setValue(uploadProgressCounter);

						// upload packets
						for (int p = 0; p < bleCodeSplitLine.length; p++) {
							res = Serial.sendBleCommand("at+fwrh \"" + bleCodeSplitLine[p] + "\"\r\n");
							if (!res) {
								stopUpdate(Loader.messageBundle.getString("loader.ble.error_upload_upload"));
								return null;
							}

							uploadProgressCounter++;
							uploadProgressBar.setValue(uploadProgressCounter);
						}

						// close file
						res = Serial.sendBleCommand("at+fcl\r\n");
						if (!res) {
							stopUpdate(Loader.messageBundle.getString("loader.ble.error_upload_close"));
							return null;
						}
						uploadProgressCounter++;
						uploadProgressBar.setValue(uploadProgressCounter);

						uploaded = true;
						break;
					}

					Thread.sleep(1000);
					try {
						Serial.openConnection(lblSerialPort.getText(), SerialPort.BAUDRATE_115200);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} while (++i <= 10);

				if (!uploaded) {
					stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 3");
					return null;
				}

			} catch (Exception ex) {
				stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 5");
				// ritorna un errore
				return null;
			}

			Thread.sleep(100);

			UPDATE_FINISHED_BLE_APP = true;

			return null;
		}
	}

	/**
	 * Updates the BLE core with an external Windows program. It downloads the program and the .uwf
	 * image into a folder under c:\tmp and puts the board in BLE pass-through. It then runs the
	 * program with the COM port number, deletes the files, waits 40 s for the restart and finally
	 * waits up to 60 s for the pinger to see firmware again.
	 */
	public class SerialBleCoreUpdater extends SwingWorker<Void, Void> {

		private void stopUpdate(String stopCause) {
			try {
				lblMessage.setText(stopCause);
				Thread.sleep(100);
			} catch (InterruptedException ex) {
			}

			btnUpload.setEnabled(true);
			scanButton.setEnabled(true);
			menuItemRecoveryMotor.setEnabled(true);
			menuItemRecoveryDisplay.setEnabled(true);
			if (menuItemRecoveryMotor.isSelected()) {
				menuItemRecoveryMotor.setSelected(false);
				configureSteps();
			}

			// avvisa operatore ed esci
			JOptionPane.showMessageDialog(null, stopCause + Loader.messageBundle.getString("loader.ble.restart"), "Error", JOptionPane.ERROR_MESSAGE);

			startPinger();
			UPDATE_FINISHED_WITH_ERROR = true;
			UPDATE_FINISHED_BLE_CORE = true;
			cancel(true);
		}

		@Override
		protected Void doInBackground() throws Exception {
			Thread.currentThread().setName(this.getClass().getName());
			String userHome = "c:\\tmp";
			File directory = new File(userHome + "/Acme");
			if (!directory.exists()) {
				directory.mkdirs();
			}
			String exeFilename = "bleCoreUpdater.exe";
			String binFilename = "bleCore.uwf";

			// Backslashes become slashes and a trailing slash is added, so file names can be
			// appended directly. The command line below builds paths with backslashes again.
			String localBaseUrl = directory.getAbsolutePath();
			localBaseUrl = localBaseUrl.replace("\\", "/");
			if (!localBaseUrl.endsWith("/")) {
				localBaseUrl = localBaseUrl + "/";
			}

			String remoteBaseUrl = "/bin/" + Loader.folder + "/Ble/";

			// exe
			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_1.ble.core"));
			overallProgressBar.setValue(currentStep);
			InputStream prg = Utils.getInputStreamContent(remoteBaseUrl + exeFilename, Loader.offline);

			File targetExeFile = new File(localBaseUrl + exeFilename);
			try {
				// Files.copy throws NullPointerException on a null stream, which the catch treats
				// like a missing file.
				Files.copy(prg, targetExeFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				prg.close();
				prg = null;

				// uwf
				currentStep++;
				lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_2.ble.core"));
				overallProgressBar.setValue(currentStep);
				InputStream bin = Utils.getInputStreamContent(remoteBaseUrl + binFilename, Loader.offline);
				File targetBinFile = new File(localBaseUrl + binFilename);
				Files.copy(bin, targetBinFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				bin.close();
				bin = null;
			} catch (Exception ex) {
				// file mancante sul server (stream null) o copia fallita
				stopUpdate(Loader.messageBundle.getString("loader.ble.no_firmware"));
				return null;
			}

			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_3.ble.core"));
			overallProgressBar.setValue(currentStep);
			// set ble variables

			// connect the ble-card
			stopPinger();

			Thread.sleep(500);

			// Bluetooth is enabled first and given 1.5 s, then mode_BT and USB_Trough_BT are
			// written 100 ms apart.
			Serial.sendWriteVarString("cd.btEnabled", "1");

			Thread.sleep(1500);

			Serial.sendWriteVarString("mode_BT", "1");

			Thread.sleep(100);

			Serial.sendWriteVarString("USB_Trough_BT", "1");

			Thread.sleep(100);

			// numero della porta COM scelta dall'utente
			String com = lblSerialPort.getText().toUpperCase();
			// COM5 gives 5; a name that does not start with COM is passed whole.
			if (com.startsWith("COM"))
				com = com.substring(3);

			Path currentRelativePath = Paths.get(localBaseUrl);
			String absolutePath = currentRelativePath.toAbsolutePath().toString();

			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_4.ble.core"));
			overallProgressBar.setValue(currentStep);

			Thread.sleep(5000);

			// The arguments give the target, the image path and the port number. Only the exit
			// code is used: any value other than 0 ends the step with that code in the message.
			int exitCode = Utils.executeProcessWindows(new String[] { "cmd.exe", "/c", absolutePath + "\\" + exeFilename, "TGT=BL65X", "UWF=" + absolutePath + "\\" + binFilename, "COM=" + com, "ACCEPT", "AUTOMODE", "AUTOEXIT" });

			// Esegui una pulizia dei file
			File file = new File(absolutePath + "\\" + binFilename);
			file.delete();
			file = new File(absolutePath + "\\" + exeFilename);
			file.delete();
			file = new File(absolutePath + "\\");
			file.delete(); // se dir non vuota non cancella nulla

			if (exitCode != 0) {
				stopUpdate("ERROR CODE = " + exitCode + "\n");
				return null;
			} else {
				Thread.sleep(500);
				currentStep++;
				lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_5.ble.core"));
				overallProgressBar.setValue(currentStep);
			}

			// After success the board restarts. waitRestart shows a 40 s countdown, then the port
			// is closed so a new pinger reopens it.
			stopPinger();

			Thread.sleep(5000);

			Thread.sleep(500);
			waitRestart();

			Thread.sleep(1000);

			try {
				Serial.closeConnection();
			} catch (Exception ex) {
			}
			firmwareDetected = false;

			// rileva firmy
			startPinger();
			firmwareRetry = 60;
			// Up to 60 checks one second apart. The pinger sets firmwareDetected once it reads a
			// firmware version from the restarted board.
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
	}

	/**
	 * Updates the BLE app of MTI boards with an external command-line uploader. It downloads the
	 * program and a signed image, puts the board in pass-through with mode_BT 0, and closes the
	 * port so the program can use it. It runs the program once, or twice when the first run
	 * returns 1, then waits up to 120 s for the pinger to see firmware again.
	 */
	public class SerialBleMTIUpdater extends SwingWorker<Void, Void> {
	
		private boolean testPierOffline=false;
		
		/**
		 * With true, files come from the fixed test folder and are always fetched offline. The
		 * no-argument form uses Loader.folder and Loader.offline.
		 */
		public SerialBleMTIUpdater(boolean testPierOffline) {
			this.testPierOffline=testPierOffline;
		}
	
		public SerialBleMTIUpdater() {
			this(false);
		}
	
		/**
		 * Same failure exit as the other BLE workers, except that it marks the BLE core step
		 * finished. UpdateManager's BLE app wait still ends, because the error flag is set.
		 */
		private void stopUpdate(String stopCause) {
			try {
		     	 lblMessage.setText(stopCause);
				Thread.sleep(100);
			} catch (InterruptedException e2) {
			}					
	 
		     	btnUpload.setEnabled(true);
		     	scanButton.setEnabled(true);
		     	

		     	menuItemRecoveryMotor.setEnabled(true);
		     	menuItemRecoveryDisplay.setEnabled(true);
		     	
				if (menuItemRecoveryMotor.isSelected()) {
					menuItemRecoveryMotor.setSelected(false);
					configureSteps();
				}
		    	 JOptionPane.showMessageDialog(null,stopCause+Loader.messageBundle.getString("loader.ble.restart"), "Error", JOptionPane.ERROR_MESSAGE);
		    	 startPinger();
		    	 UPDATE_FINISHED_WITH_ERROR=true;
			     UPDATE_FINISHED_BLE_CORE=true;
			     cancel(true);						

		}
		
		/*
		 * Main task. Executed in background thread.
		 */
		@Override
		protected Void doInBackground() throws Exception {
			Thread.currentThread().setName(this.getClass().getName());
			
				String userHome="c:\\tmp";
			    File directory=new File(userHome+"/Velmoto");
			    if (!directory.exists()){
			    		directory.mkdirs();
			    }
		    	
			    String exeFilename = "mcumgr-client.exe";
			    String binFilename = "zephyr.signed.bin";
			    String localBaseUrl =directory.getAbsolutePath();
			    localBaseUrl = localBaseUrl.replace("\\", "/");
			    
			    if (!localBaseUrl.endsWith("/")) {
			    	localBaseUrl += "/";
				}
			    String remoteBaseUrl;
			    boolean useOffline;
			    if ( testPierOffline ) {
				    remoteBaseUrl = "/bin/Pier/MTI/Ble/";
				    useOffline = true;
			    } else {
				    remoteBaseUrl = "/bin/" + Loader.folder + "/MTI/Ble/";
				    useOffline = Loader.offline;
			    }

		    
			    InputStream prg;
			    currentStep++;
	    		lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_1.ble.core"));
	    		overallProgressBar.setValue(currentStep);
		    	
			    prg = Utils.getInputStreamContent(remoteBaseUrl + exeFilename, useOffline);
		    	// 3. Definisci il file di destinazione
		        File targetExeFile = new File(localBaseUrl + exeFilename);
		        System.out.println("Tentativo di copia da: " + remoteBaseUrl + exeFilename);
		        System.out.println("Destinazione: " + targetExeFile.getAbsolutePath());

		        try {
			        // 4. Copia lo stream nel file (REPLACE_EXISTING sovrascrive se già esiste)
			        Files.copy(prg, targetExeFile.toPath(), StandardCopyOption.REPLACE_EXISTING);		        
			        prg.close();
			        prg=null;

				    currentStep++;
		    		lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_2.ble.core"));
		    		overallProgressBar.setValue(currentStep);
			        InputStream bin = Utils.getInputStreamContent(remoteBaseUrl + binFilename, useOffline);
			    	// 3. Definisci il file di destinazione
			        File targetBinFile = new File(localBaseUrl + binFilename);	       
			        // 4. Copia lo stream nel file (REPLACE_EXISTING sovrascrive se già esiste)
			        Files.copy(bin, targetBinFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			        bin.close();
			        bin=null;
		        } catch (Exception ex) {
		        	// file mancante sul server (stream null) o copia fallita
		        	stopUpdate(Loader.messageBundle.getString("loader.ble.no_firmware"));
		        	return null;
		        }

			    currentStep++;
	    		lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_3.ble.core"));
	    		overallProgressBar.setValue(currentStep);

		        stopPinger();
		    	Thread.sleep(1500);
		    	
		    	Serial.sendWriteVarString("cd.btEnabled", "1");
		    	Thread.sleep(1500);
		    	Serial.sendWriteVarString("mode_BT", "0");
		    	Thread.sleep(100);
		    	Serial.sendWriteVarString("USB_Trough_BT", "1");
		    	Thread.sleep(1500);


		       String com=lblSerialPort.getText().toUpperCase();
		       if (com.startsWith("COM")){
		    	   com=com.substring(3);
		       }		       
		       getServicePort();
		        Path currentRelativePath = Paths.get(localBaseUrl);
		        String absolutePath = currentRelativePath.toAbsolutePath().toString();
			    currentStep++;
	    		lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_4.ble.core"));
	    		overallProgressBar.setValue(currentStep);
		        Thread.sleep(8000);
		        // The program gets -d COM<n>, the upload command and the image path. For example,
		        // port COM5 becomes -d COM5.
		        String[] cmdCli = {"cmd.exe","/c", absolutePath+"\\"+exeFilename,"-d","COM"+com, "upload",absolutePath+"\\"+binFilename};
		    	final int DURATION_SECONDS = 35;    		
				
		    	// The program reports no progress here, so ProgressSimulation fills the upload bar
		    	// over 35 s in 350 steps of 100 ms. It is cancelled once firmware is seen again.
		    	ProgressSimulation progressSimulation=new ProgressSimulation(uploadProgressBar,DURATION_SECONDS);
		    	progressSimulation.execute();
		    	int r=1;
		        stopPinger();
		        // The port must be free for the external program. The pinger is stopped and the
		        // port closed with a 10 s limit, then there is a 7 s pause before the run.
		        closeSerialWithTimeout(10000);
		        Thread.sleep(7000);
		        final String MARKER[]=new String[]{"[DEBUG]","[INFO]"};
	        	// The markers go to Utils.executeProcessWindows with the command. An exit value of
	        	// 1 gets exactly one more run, after a 7 s pause.
	        	r=Utils.executeProcessWindows(cmdCli,MARKER);
		        Thread.sleep(7000);

	        	if (r==1) {
	        		r=Utils.executeProcessWindows(cmdCli,MARKER);
	        	}
		    	
		    	//PUlisco il contenuto della directory
		    	File f=new File(absolutePath+"\\"+binFilename);
		    	f.delete();
		    	f=new File(absolutePath+"\\"+exeFilename);
		    	f.delete();
		    	f=new File(absolutePath+"\\");
		    	f.delete();
		     	
		     	if (r!=0) {
			         stopUpdate("ERROR CODE = " + r + "\n");
		     		return null;
		     	}
		     	
		     	Thread.sleep(500);
		     	currentStep++;
	    		lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_5.ble.core"));
	    		overallProgressBar.setValue(currentStep);
		     	Thread.sleep(500);
		        // ON_UPDATE is cleared, so the new pinger runs its full checks. Those checks set
		        // firmwareDetected as soon as a version is read.
		        ON_UPDATE = false;
		        firmwareDetected = false;
		        startPinger();
		        firmwareRetry = 120;
		        do {
		            if ( firmwareDetected ) {
		            	progressSimulation.cancel(true);
					     UPDATE_FINISHED_BLE_APP=true;
		        		return null;					
		            }
		            System.out.println("FIRMWARE RETRY " + firmwareRetry);
		            Thread.sleep(1000);
		            firmwareRetry--;
		        } while( firmwareRetry > 0 );
		        stopUpdate(Loader.messageBundle.getString("loader.update.bike"));

	        return null;
	    }
	}

	/**
	 * Writes the motor parameter file to the board after a motor firmware upload. It decodes the
	 * encrypted value list, calls Serial.sendOnDb(1) three times 100 ms apart, writes each name
	 * and value with retries, restores a saved odometer and restarts the pinger. In motor recovery
	 * it then waits for the firmware to come back and chains a normal serialMotorUpdate; otherwise
	 * it sets UPDATE_FINISHED_MOTOR.
	 */
	private class SerialDatabaseStringWriter extends SwingWorker<Void, Void> {
		
		private InputStream parameters;
		
	
		/**
		 * Failure exit for the motor step. The cause stays 1 s in the message line before the
		 * dialog. The error flag and the motor finished flag are set and this worker is cancelled.
		 */
		private void stopUpdate(String stopCause) {
			lblMessage.setText(stopCause);
		     	 try {
					Thread.sleep(1000);
				} catch (InterruptedException e2) {
				}
		     	
		     	btnUpload.setEnabled(true);
		     	scanButton.setEnabled(true);
		     	

		     	menuItemRecoveryMotor.setEnabled(true);
		     	menuItemRecoveryDisplay.setEnabled(true);
		     	
				if (menuItemRecoveryMotor.isSelected()) {
					menuItemRecoveryMotor.setSelected(false);
					configureSteps();
				}

		     	
		     	
		    	 JOptionPane.showMessageDialog(null,stopCause, "Error", JOptionPane.ERROR_MESSAGE);
		    	 startPinger();
		    	 UPDATE_FINISHED_WITH_ERROR=true;
			     UPDATE_FINISHED_MOTOR=true;
			     cancel(true);						
			
		}
		
		public SerialDatabaseStringWriter(InputStream parameters) {
			super();
			this.parameters = parameters;
		}

		/*
		 * Main task. Executed in background thread.
		 */
		@Override
		protected Void doInBackground() {
			Thread.currentThread().setName(this.getClass().getName());

			ValuesList vl=new ValuesList();
			
			String errorMessage=null;
		    try {
		    	btnUpload.setEnabled(false);
		    	scanButton.setEnabled(false);
		    	

		    	menuItemRecoveryMotor.setEnabled(false);
		    	menuItemRecoveryDisplay.setEnabled(false);
		    	
		    	// The boolean from loadFromCryptedStream is the check behind the md5 message.
		    	// False means the file did not verify, and nothing is written.
		    	boolean md5 = vl.loadFromCryptedStream(parameters);
		    	parameters.close();
		    	parameters = null;
				if (!md5) {
					errorMessage=Loader.messageBundle.getString("loader.update.md5");
			    	btnUpload.setEnabled(true);
			    	scanButton.setEnabled(true);
			    	

			    	menuItemRecoveryMotor.setEnabled(true);
			    	menuItemRecoveryDisplay.setEnabled(true);
			    	
					if (menuItemRecoveryMotor.isSelected()) {
						menuItemRecoveryMotor.setSelected(false);
						configureSteps();
					}
			    	stopUpdate(errorMessage);
					return null;
				}

    		} catch ( Exception ef ) {
				if (errorMessage==null) {
					errorMessage=Loader.messageBundle.getString("loader.update.error_file");
				}
				stopUpdate(errorMessage);
				return null;
    		}	    

				
				int i;
				try {
	
					uploadProgressBar.setMinimum(0);
					// The bar runs from 0 to size − 1 because it is set to the index of each value
					// written. For example, 200 values give a maximum of 199, reached by the last
					// write.
					uploadProgressBar.setMaximum(vl.getValuesSize()-1);
					
					
						for ( i = 0; i < 3; i++ ) {
							Serial.sendOnDb(1);

						       Thread.sleep(100);	
						}

					   currentStep++;
						lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_6"));
						for (i=0;i<vl.getValuesSize();i++) {
							boolean ok=false;
							// Each value gets Constants.NUM_RETRY tries, 100 ms apart. A try
							// counts only when the send succeeds and a reply with command 2
							// arrives within 200 ms.
							for(int retry=0;retry<Constants.NUM_RETRY;retry++) {
								if (Serial.sendWriteVarString(vl.getValueAt(i).getName(), vl.getValueAt(i).getValue())) {
									if (Serial.getSerialResponse((byte) 2, 200L)!=null) {
										ok=true;
										break;
									}
								}
								Thread.sleep(100);
							}
							if (!ok) {
								// Reopen the port before reporting the failure
								try {
									Serial.closeConnection();
									Thread.sleep(500);
									Serial.openConnection(lblSerialPort.getText(), SerialPort.BAUDRATE_115200);
									Thread.sleep(200);
								} catch (Exception e4) {
								}							
								
								
								stopUpdate(Loader.messageBundle.getString("loader.update.file_upload_error"));
								return null;
							}
							
				            uploadProgressBar.setValue(i);	 							
				        	
						}
						
			    	    // The saved odometer is written back and the six counters odo_pas_0 to
			    	    // odo_pas_5 are set to 0. Replies are waited for, 200 ms each, but their
			    	    // content is not used.
			    	    if (odometer!=null) {
							Serial.sendWriteVarString(odometer.getName(),odometer.getValue());
							Serial.getSerialResponse((byte) 2, 200L);
						   Serial.sendWriteVarString("odo_pas_0[m]","0");
							Serial.getSerialResponse((byte) 2, 200L);
						   Serial.sendWriteVarString("odo_pas_1[m]","0");
							Serial.getSerialResponse((byte) 2, 200L);
						   Serial.sendWriteVarString("odo_pas_2[m]","0");
							Serial.getSerialResponse((byte) 2, 200L);
						   Serial.sendWriteVarString("odo_pas_3[m]","0");
							Serial.getSerialResponse((byte) 2, 200L);
						   Serial.sendWriteVarString("odo_pas_4[m]","0");
							Serial.getSerialResponse((byte) 2, 200L);
						   Serial.sendWriteVarString("odo_pas_5[m]","0");
							Serial.getSerialResponse((byte) 2, 200L);
			    	    }
			    	    odometer=null;	
    				    currentStep++;
    					overallProgressBar.setValue(currentStep);
    				    	
					    
					    
					     lblCurrentStep.setText(Loader.messageBundle.getString("loader.update.upload_parameters_complete"));
	
	
					      Thread.sleep(25);
	
				      
					        // The pinger restarts from a clean state, so the checks below only see
					        // detections from the restarted board.
					        firmwareDetected = false;
					        ON_BIOS = false;
					        startPinger();
						       Thread.sleep(100);
						       
					        // In recovery mode wait for the motor firmware to come back
					        if (menuItemRecoveryMotor.isSelected()) {
						        // Up to 300 checks 100 ms apart, 30 s in all. Once firmware shows,
						        // fwVer must start with one of the two prefixes tested below
						        // within 50 more checks (5 s), or the step fails.
						        firmwareRetry = 300;
						        do {
						            if ( firmwareDetected ) {
						            	for ( i = 50; i > 0; i-- ) {
					 		            	Thread.sleep(100);
					 		            	if (fwVer.startsWith("EP3") || fwVer.startsWith("RM")) {
					 		            		break;
					 		            	}
				 		            	}
						            	if ( i <= 0 ) {
						            		stopUpdate(Loader.messageBundle.getString("loader.update.bike"));
						            		return null;
						            	}
										JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.update.success.recovery"), "Update status", JOptionPane.INFORMATION_MESSAGE);
								     	btnUpload.setEnabled(false);
								     	scanButton.setEnabled(false);
								     	
	
								     	menuItemRecoveryMotor.setEnabled(false);
								     	menuItemRecoveryDisplay.setEnabled(false);
								     	
										menuItemRecoveryMotor.setSelected(false);
										configureSteps();
											
										// With recovery now deselected, serialMotorUpdate runs its
										// normal path on this thread, so a normal motor update
										// follows the recovery image.
										serialMotorUpdate();											
		 					     		return null;
						            }
				 		            Thread.sleep(100);
						            firmwareRetry--;
						        } while( firmwareRetry > 0 );
				        	stopUpdate(Loader.messageBundle.getString("loader.update.bike"));
				        	return null;
					        }
			            UPDATE_FINISHED_MOTOR=true;
			            return null;
				} catch (Exception e) {
					stopUpdate(Loader.messageBundle.getString("loader.update.file_upload_error"));
				} 

		return null;
	    }
	}

	/**
	 * Uploads display firmware through the board. It splits the image into 512-byte packets, shows
	 * the change log and waits for a CAN battery when needed. It then sends the display reboot
	 * command, follows the erase progress it reports, and sends a start packet and each data
	 * packet with acknowledgements. It ends with EOT and an end command answered by END. Success
	 * restarts the pinger and sets UPDATE_FINISHED_DISPLAY.
	 */
	public class SerialDisplayUpdater extends SwingWorker<Void, Void> {
		@Override
		protected Void doInBackground() throws Exception {
			Thread.currentThread().setName(this.getClass().getName());
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			
			boolean first = true;
			DataPacket sp;
			String res;

			boolean eraseError = false;
			
			uploadProgressBar.setValue(0);
			ArrayList<DisplayPacket> packetList = new ArrayList<DisplayPacket>();


			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_2.display"));
			overallProgressBar.setValue(currentStep);

			
			// Every packet carries exactly 512 data bytes, and the start packet announces this
			// size together with the file size.
			int dataSize = 512;

			InputStream binStream = null;
			int binSize = 0;
			try {
				String displayFilename = "display.bin";
				if(DISPLAY_FAMILY >= 2) {
					displayFilename = "displayV"+DISPLAY_FAMILY+".bin";
				}
				
				int displayVersionNumber = Utils.cleanVersion(lblDisplayLocal.getText());
				if(DISPLAY_TYPE == 2 && displayVersionNumber >= 20000 && displayVersionNumber < 30000) {
					displayFilename = "displayV3.bin";
				} else if(DISPLAY_TYPE == 2 && displayVersionNumber >= 50000 && displayVersionNumber < 60000) {
					displayFilename = "displayV7.bin";
				}
				
				String remoteUrl = null;
				
				if(isMTI()) {
					remoteUrl = "/bin/"+Loader.folder+"/MTI/Display/"+displayFilename;
				} else {
					remoteUrl = "/bin/"+Loader.folder+"/DisplayCD/"+displayFilename;
				}
				
				binStream = Utils.getInputStreamContent(remoteUrl, Loader.offline);
				if(binStream == null) {
					throw new IOException("bin not found");
				}
				// available() on the freshly opened stream is used as the file size sent in the
				// start packet.
				binSize = binStream.available();

				byte data[] = new byte[dataSize];
				byte packetNumber = 0;
				byte invertedPacketNumber;
				int byteRead;
				int fileReadCount;

				short frameLength;
				// Frame length used to cut each data packet. It is 248 when the display's grid
				// version is 50000 or more and the board is MTI or has a motor version of 30000 or
				// more; otherwise it is 32.
				if (Utils.cleanVersion(lblDisplayLocal.getText()) >= 50000) {
					if(IS_MTI) {
						frameLength = 248;
					} else {
						int motorVersion = Utils.cleanVersion(lblMotorLocal.getText());
						if(motorVersion >= 30000) {
							frameLength = 248;
						} else {
							frameLength = 32;
						}
					}
				} else {
					frameLength = 32;
				}

				// Example: an 1100-byte image gives three packets, with 512, 512 and 76 bytes; the
				// last is filled up with 436 zeros, and the loop stops after that short packet. An
				// image whose size is an exact multiple of 512 ends with one more packet of zeros,
				// read as 0 bytes.
				do {
					fileReadCount = 0;
					for (int i = 0; i < data.length; i++) {
						try {
							byteRead = binStream.read();
							if (byteRead == -1) {
								break;
							} else {
								data[i] = (byte) byteRead;
								fileReadCount++;
							}
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}

					// Pad the last block with zeros
					if (fileReadCount != dataSize) {
						for (int i = fileReadCount; i < dataSize; i++) {
							data[i] = 0;
						}
					}

					packetNumber++;
					if (packetNumber > 255)
						packetNumber -= 256;
					// Packet numbers start at 1 and are sent with their complement, 255 minus the
					// number. For example, packet 1 goes with 254, which is -2 as a signed byte.
					invertedPacketNumber = (byte) (255 - packetNumber);
					packetList.add(new DisplayPacket((byte) 67, Commands.createUploadRunPacket(data, packetNumber, invertedPacketNumber), frameLength));

				} while (dataSize == fileReadCount);

			} catch (IOException ioe) {
				stopUpdate(Loader.messageBundle.getString("loader.display.no_firmware"));
				return null;
			}
			
			// Change-log paths: the locale file first, with the plain file as fallback. For
			// example, the Italian-Italy locale gives changelog_it_IT.txt. Type 2 displays in the
			// 20000 and 50000 grid ranges get the V3 and V7 logs, family 2 or more gets V<family>,
			// and MTI boards override all of these with their own folder.
			Locale locale = Locale.getDefault();
			String contentUrl = "/bin/"+Loader.folder+"/DisplayCD/CHANGELOG/changelog_"+Locale.forLanguageTag(locale.toLanguageTag())+".txt";
			String defaultUrl = "/bin/"+Loader.folder+"/DisplayCD/CHANGELOG/changelog.txt";
			int displayVersionNumber = Utils.cleanVersion(lblDisplayLocal.getText());
			if(DISPLAY_TYPE == 2 && displayVersionNumber >= 20000 && displayVersionNumber < 30000) {
				contentUrl = "/bin/"+Loader.folder+"/DisplayCD/CHANGELOG/changelogV3_"+Locale.forLanguageTag(locale.toLanguageTag())+".txt";
				defaultUrl = "/bin/"+Loader.folder+"/DisplayCD/CHANGELOG/changelogV3.txt";
			} else if(DISPLAY_TYPE == 2 && displayVersionNumber >= 50000 && displayVersionNumber < 60000) {
				contentUrl = "/bin/"+Loader.folder+"/DisplayCD/CHANGELOG/changelogV7_"+Locale.forLanguageTag(locale.toLanguageTag())+".txt";
				defaultUrl = "/bin/"+Loader.folder+"/DisplayCD/CHANGELOG/changelogV7.txt";
			} else if(DISPLAY_FAMILY >= 2) {
				contentUrl = "/bin/"+Loader.folder+"/DisplayCD/CHANGELOG/changelogV"+DISPLAY_FAMILY+"_"+Locale.forLanguageTag(locale.toLanguageTag())+".txt";
				defaultUrl = "/bin/"+Loader.folder+"/DisplayCD/CHANGELOG/changelogV"+DISPLAY_FAMILY+".txt";
			}
			
			if(isMTI()) {
				contentUrl = "/bin/"+Loader.folder+"/MTI/Display/CHANGELOG/changelogV"+DISPLAY_FAMILY+"_"+Locale.forLanguageTag(locale.toLanguageTag())+".txt";
				defaultUrl = "/bin/"+Loader.folder+"/MTI/Display/CHANGELOG/changelogV"+DISPLAY_FAMILY+".txt";
			}
			
			changeLogForm.showContent(contentUrl, defaultUrl);

			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_3.display"));
			overallProgressBar.setValue(currentStep);
			
			// For family 2 or more on a CAN battery, waits up to 10 s (100 steps of 100 ms) while
			// gwBatteryReady reads 0, sending gwSendDummy each time. Any other value ends the wait
			// at once, and a failed read just uses up 100 ms.
			if(DISPLAY_FAMILY >= 2) {
				int PoliniBattery = getPoliniBattery();
				if(PoliniBattery == Constants.BATTERY_CAN) {
					// Wait up to 10 seconds for the battery to become ready
					int waitTime = 0;
					while(waitTime < 10000) {
						try {
							int batteryReady = Integer.parseInt(getGwBatteryReady());
							if(batteryReady == 0) {
								Serial.sendWriteVarString("gwSendDummy", "1");
								sp = Serial.getSerialResponse((byte) 2, 200L);
								waitTime += 100;
								Thread.sleep(100);
							} else {
								break;
							}
						} catch (Exception e) {
							waitTime += 100;
							Thread.sleep(100);
						}
					}
				}
			}
			
			// The display reboot starts the erase; its progress replies come with the reboot
			// command code.
			Serial.sendDisplayReboot();
			int page = -1;

			uploadProgressBar.setString(Loader.messageBundle.getString("loader.display.erase"));
			int count = 10;

			// Erase progress. The first reply is the page count and sets the bar maximum. Later
			// replies are page indexes, stored plus one; for example, with 120 pages a reply of
			// 119 gives page 120 and ends the loop. A 6 s silence before the last page is an erase
			// error, and a reply that is not an integer ends the step at once.
			while (true) {
				if (--count < 0) {
					stopUpdate(Loader.messageBundle.getString("loader.display.erase_error"));
					return null;
				}
				sp = Serial.getSerialResponse(Commands.CMD_DISPLAY_REBOOT, 6000L);
				if (sp == null) {
					if (uploadProgressBar.getMaximum() > 0 && page >= uploadProgressBar.getMaximum()) {
						// ok
					} else {
						eraseError = true;
					}
					break;
				} else {
					count = 10;
					res = new String(sp.data);
					res = res.trim();
					// A reply that is not a plain integer is an erase error.
					try {
						page = Integer.parseInt(res);
					} catch (NumberFormatException e) {
						stopUpdate(Loader.messageBundle.getString("loader.display.erase_error"));
						return null;
					}

					// The first response carries the number of pages to erase; no page is erased yet
					if (first) {
						uploadProgressBar.setMaximum(page);
						page = -1;
						first = false;
						continue;
					} else {
						page++;
						uploadProgressBar.setValue(page);
					}
					
					if(page >= uploadProgressBar.getMaximum()) {
						break;
					}
				}
			}
			
			if(eraseError) {
				stopUpdate(Loader.messageBundle.getString("loader.display.erase_error"));
				return null;
			}

			Thread.sleep(300);

			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_4.display"));
			overallProgressBar.setValue(currentStep);
			Serial.sendDisplayUpdateReady();

			// The display must answer the ready command with C within 15 s.
			sp = Serial.getSerialResponse(Commands.CMD_DISPLAY_UPDATE_READY, 15000L);
			if (sp == null) {
				stopUpdate(Loader.messageBundle.getString("loader.display.prepare_error_1"));
				return null;
			} else {
				res = new String(sp.data);
				res = res.trim();
				if (res.equals("C") == false) {
					stopUpdate(Loader.messageBundle.getString("loader.display.prepare_error_2"));
					return null;
				}
			}

			Thread.sleep(500);

			// The start packet uses command 66 and 32-byte frames, whatever frameLength was
			// chosen. Each frame needs N, then the display must send 6 and then C.
			DisplayPacket dp = new DisplayPacket((byte) 66, Commands.createUploadStartPacket(dataSize, binSize), (short) 32);
			if (sendConsoleFrames(dp, (byte) 66) == false) {
				stopUpdate(Loader.messageBundle.getString("loader.display.prepare_error_3"));
				return null;
			}

			if (checkDisplayResponse((byte) 66, "6") == false) {
				stopUpdate(Loader.messageBundle.getString("loader.display.prepare_error_4"));
				return null;
			}

			if (checkDisplayResponse((byte) 66, "C") == false) {
				stopUpdate(Loader.messageBundle.getString("loader.display.prepare_error_5"));
				return null;
			}

			Thread.sleep(100);

			// Each data packet uses command 67. Every frame needs N and the whole packet a final
			// 6, so one missing acknowledgement stops the upload. The bar counts packets: three
			// packets move it to 1, 2, 3.
			uploadProgressBar.setMaximum(packetList.size());
			uploadProgressBar.setValue(0);

			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_5.display"));
			overallProgressBar.setValue(currentStep);

			// PACKET UPLOADING
			for (int i = 0; i < packetList.size(); i++) {
				Serial.rxIn = 0;
				Serial.rxOut = 0;

				if (sendConsoleFrames(packetList.get(i), (byte) 67) == false) {
					// Error
					stopUpdate(Loader.messageBundle.getString("loader.display.upload_error"));
					return null;
				}

				if (checkDisplayResponse((byte) 67, "6") == false) {
					stopUpdate(Loader.messageBundle.getString("loader.display.upload_error"));
					return null;
				}

				uploadProgressBar.setValue(i + 1);
			}

			Serial.rxIn = 0;
			Serial.rxOut = 0;
			Serial.sendDisplayUpdateEOT();

			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_6.display"));
			overallProgressBar.setValue(currentStep);
			Serial.rxIn = 0;
			Serial.rxOut = 0;
			// The end command must be answered with END within 20 s; only then is the pinger
			// started again.
			Serial.sendDisplayUdpateEnd();

			if (checkDisplayResponse(Commands.CMD_DISPLAY_UPDATE_END, "END") == false) {
				stopUpdate(Loader.messageBundle.getString("loader.display.restart_error"));
				return null;
			}

			Thread.sleep(100);
			
			startPinger();


			UPDATE_FINISHED_DISPLAY = true;
			return null;
		}
		
		/**
		 * Display failure exit. Unlike the other workers it shows no dialog, only the message
		 * line. It restarts the pinger and sets the error and display finished flags.
		 */
		private void stopUpdate(final String stopCause) {
			try {
				lblMessage.setText(stopCause);
				Thread.sleep(100);
			} catch (InterruptedException e1) {
			}
			btnUpload.setEnabled(true);
			scanButton.setEnabled(true);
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

    // Thread che si occupa di verificare board e display collegati
    private class SerialHardwarePinger extends SwingWorker<Void, Void> {
        /**
         * Polls the board every 100 ms until ENABLE_PING is cleared. With the port closed it
         * reopens it, if lblSerialPort's name is listed; with the port open it reads the firmware
         * version, motor type and display type. During an update it only refreshes
         * firmwareDetected and ON_BIOS. Otherwise it decides which parts need updating, fills the
         * grid and menus, and enables the update button. Any exception only skips the rest of that
         * cycle.
         */
        @Override
        protected Void doInBackground() throws Exception {
            Thread.currentThread().setName(this.getClass().getName());
            overallProgressBar.setStringPainted(false);
            overallProgressBar.setString("");
            uploadProgressBar.setStringPainted(false);
            uploadProgressBar.setString("");
            ON_BIOS = false;
            firmwareDetected = false;
            int cicleCounter = 0;
            while (true) {
                // Exit path driven by stopPinger: once ENABLE_PING is false the worker cancels
                // itself and returns.
                if (!ENABLE_PING) {
                    while (!cancel(true))
                        Thread.sleep(10);
                    return null;
                }
                try {
                    Thread.sleep(100);
                    // A closed port clears both detection flags, so a waiting worker cannot see an
                    // old detection while the board reboots.
                    if (!Serial.isOpened()) {
                        // porta COM chiusa: prova a riaprirla se disponibile
                        ON_BIOS = false;
                        firmwareDetected = false;
                        for (int i = 0; i < SerialPortList.getPortNames().length; i++) {
                            if (SerialPortList.getPortNames()[i].equalsIgnoreCase(lblSerialPort.getText())) {
                                try {
                                    Serial.openConnection(lblSerialPort.getText(), SerialPort.BAUDRATE_115200);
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
                        continue;
                    } else {
                        // COM connessa: verifica la scheda installata
                        DataPacket sp = null;
                        Serial.rxIn = 0;
                        Serial.rxOut = 0;
                        // preleva la versione firmware motore
                        try {
                            // A missing reply leaves fwVer null; the contains call then throws,
                            // and the catch skips the cycle. Past this point, fwVer is not null.
                            fwVer = getFWVersion();
                            if (fwVer.contains("MTI")) {
                                IS_MTI = true;
                            }
                        } catch (Exception e) {
                            continue;
                        }
                        // preleva il tipo di motore
                        if (!Serial.sendReadVarString("motorType")) {
                            // A failed send closes the port, and the next cycle reopens it.
                            Serial.closeConnection();
                            continue;
                        }
                        sp = null;
                        sp = Serial.getSerialResponse((byte) 22, 200L);
                        if (sp != null) {
                            String tmp = new String(sp.data);
                            tmp = tmp.replace("motorType", "").trim().toUpperCase();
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
                        // A negative display type becomes 0, so later checks treat an unknown
                        // display as no display.
                        if (DISPLAY_TYPE < 0)
                            DISPLAY_TYPE = 0;

                        // durante l'aggiornamento rileva solo firmware e BIOS
                        if (ON_UPDATE) {
                            // While updating, these two flags are the only outputs.
                            // serialMotorUpdate waits on ON_BIOS after its reboot, and the workers
                            // wait on firmwareDetected after a restart.
                            firmwareDetected = fwVer != null;
                            if (firmwareDetected) {
                                ON_BIOS = fwVer.toUpperCase().contains("BIOS");
                            }
                            continue;
                        }

                        // DISPLAY_FAMILY used below is the value left by an earlier cycle or step,
                        // because this pass reads it again only further down.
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
                                // The board version is the text after the first hyphen of the
                                // firmware string; for example, a string ending in -4.65.02 gives
                                // 4.65.02. It is shown in the grid and turned into FW_VER_BOARD.
                                tmp = fwVer.substring(fwVer.indexOf("-") + 1);
                                FW_VER_BOARD = Utils.cleanVersion(tmp);
                                lblMotorLocal.setText(tmp);
                                String boardType = "";
                                menuItemRecoveryDisplay.setVisible(isDisplayUpdatable);
                                UPDATE_DISPLAY = isDisplayUpdatable;
                                // verifica la versione della board: 4.xx.yy o 3.xx.yy
                                if (FW_VER_BOARD >= 40000) {// MRC2
                                    boardType = "MRC2_";
                                    // The options menu is shown unless the display type is 1; the
                                    // visibility of each item inside it is set separately.
                                    if (DISPLAY_TYPE != 1) {
                                        menuOptions.setVisible(true);
                                    }
                                    // upgrade solo con display tipo 0 e versione 46502 o superiore
                                    menuItemUpgrade.setVisible(DISPLAY_TYPE == 0 && FW_VER_BOARD >= 46502);
                                    // downgrade solo con display tipo 2 e versione 46502 o superiore
                                    menuItemDowngrade.setVisible(DISPLAY_TYPE == 2 && FW_VER_BOARD >= 46502);
                                    menuItemDowngrade.setVisible(true);
                                    menuItemRecoveryBle.setVisible(DISPLAY_TYPE == 1);
                                } else if (FW_VER_BOARD >= 30000) {// versione 3.xx.yy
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
                                    // Reached for battery type 1 on firmware that
                                    // canSwitchFromUartToCAN accepts, when the display family is
                                    // known and either the family is not 1, the display type is
                                    // neither 1 nor 2, or the display already has the published
                                    // version.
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
                                // The published motor version comes from the same
                                // config.properties path that serialMotorUpdate reads. N/A is
                                // shown when the lookup returns null.
                                if (isMTI()) {
                                    url = "/bin/" + Loader.folder + "/MTI/Mot/config.properties";
                                } else {
                                    url = "/bin/" + Loader.folder + "/" + boardType + DISPLAY_TYPE + "/config.properties";
                                }
                                String ver = Utils.getMotorVersion(url, Loader.offline);
                                if (ver != null) {
                                    ver = ver.replace("MTI-", "");
                                    lblMotorOnline.setText(ver);
                                } else {
                                    lblMotorOnline.setText("N/A");
                                }
                                int FW_VER_LOADER = Utils.cleanVersion(lblMotorOnline.getText());

                                // display presente: verifica le versioni di display e BLE
                                if (DISPLAY_TYPE >= 1) {
                                    // Skipped while SKIP_CHECK_VERSION is set, that is between the
                                    // reboot into BIOS and the end of the motor upload.
                                    if (!SKIP_CHECK_VERSION) {
                                        DISPLAY_FAMILY = getDisplayFamily();

                                        // batteria tipo 3 con display di famiglia precedente alla 2: usa la versione online
                                        if (poliniBattery == Constants.BATTERY_CAN//
                                                && DISPLAY_FAMILY < 2) {
                                            lblDisplayLocal.setText(lblDisplayOnline.getText());
                                            lblDisplayStatus.setIcon(passIcon);
                                        } else {
                                            try {
                                                tmp = getSerialDisplayVersion();
                                                if (tmp.equals("")) {
                                                    // An empty reply is shown as 1.00.00, so the display
                                                    // still has a version to compare below.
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
                                        if (currVerDisplay < 0)
                                            lblDisplayLocal.setText("1.00.00");

                                        // Per-part decision. The motor needs an update when the
                                        // board number is below the published one. The display
                                        // needs one when the family is known and the local number
                                        // is below the published one. Family -1 shows the fail
                                        // icon and dashes.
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
                                        // The BLE rows are used only with display type 1. Other
                                        // types hide them and switch both BLE steps off.
                                        if (DISPLAY_TYPE == 1) {
                                            int bt = getCdBtEnabled();
                                            // bluetooth disabilitato: lo abilita e riprova al ciclo successivo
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
                                            if (currVerBleCore < 0)
                                                lblBleCoreLocal.setText("1.00.00.00");
                                            int lastVerBleCore = Utils.cleanVersion(getBleCoreVersion());

                                            int currVerBleApp = Utils.cleanVersion(lblBleAppLocal.getText());
                                            if (currVerBleApp < 0)
                                                lblBleAppLocal.setText("1.00.00");
                                            int lastVerBleApp = Utils.cleanVersion(getBleAppVersion());

                                            // core
                                            if (currVerBleCore >= lastVerBleCore) {
                                                // Core current: the app is compared on its own. In
                                                // the else branch, an outdated core marks both core
                                                // and app for update.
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
                                            if (isMTI) {
                                                UPDATE_BLE_CORE = false;
                                            }
                                            // app
                                            if (isMTI && currVerBleApp >= lastVerBleApp) {
                                                // On MTI boards the app decision is made again from
                                                // the app versions alone, replacing the choice
                                                // above; the core step is already off.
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
                                    // No display: only the motor is considered. The display and
                                    // BLE steps are switched off and their rows hidden. With the
                                    // motor current, the update button stays disabled.
                                    menuItemRecoveryDisplay.setVisible(false);
                                    // nessun display: si verifica solo il motore
                                    if (!ON_UPDATE) {
                                        if (FW_VER_BOARD >= FW_VER_LOADER) {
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
                                    // In BIOS the board name is the text before the first hyphen;
                                    // for example, a reply NAME-BIOS-1.00 gives NAME. A BIOS reply
                                    // without a hyphen throws here and is caught at the end of the
                                    // cycle.
                                    BIOS_BOARD = fwVer.substring(0, fwVer.indexOf("-"));
                                    lblMotorLocal.setText(fwVer);
                                    if (!SKIP_CHECK_VERSION) {
                                        menuItemRecoveryDisplay.setVisible(false);
                                        menuItemRecoveryBle.setVisible(false);
                                    }
                                    enBtn = false;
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
                            // enBtn is false only for a current motor with no display, or for a
                            // board in BIOS.
                            btnUpload.setEnabled(enBtn);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (cicleCounter >= 2) {
                    cicleCounter = 0;
                }
                cicleCounter++;
            }
        }

        /**
         * Accepts version numbers from 40000 to 49999 and from 28100 to 29999. For example, 45000
         * and 29000 pass, while 28000, 30000 and 50000 do not.
         */
        private boolean canSwitchFromUartToCAN(String version) {
          int versionNumber = Utils.cleanVersion(version);
          if ((versionNumber >= 40000 && versionNumber < 50000) || (versionNumber >= 28100 && versionNumber < 30000))
            return true; 
          return false;
        }
    }

	/**
	 * Uploads the motor firmware to a board in BIOS, then hands the parameter upload to
	 * SerialDatabaseStringWriter. It loads the image and rules into a MicroLoader, shows the
	 * change log, opens the parameters file and checks for the hardware. It uploads when the rules
	 * accept the header, jumps to the application and waits for the pinger to see firmware. This
	 * worker is passed to serialUpdateFirmwareBios as the MotorUpdater, and printMessage moves the
	 * upload bar.
	 */
	public class SerialMotorUpdater extends SwingWorker<Void, Void> implements MotorUpdater {

		/**
		 * Motor failure exit. Besides the usual flags and dialog it clears SKIP_CHECK_VERSION, so
		 * the pinger resumes its checks, and it closes the port before restarting the pinger.
		 */
		private void stopUpdate(String stopCause) {
			try {
				lblMessage.setText(stopCause);
				Thread.sleep(100);
			} catch (InterruptedException interruptedException) {
			}
			btnUpload.setEnabled(true);
			scanButton.setEnabled(true);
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
			try {
				Serial.closeConnection();
			} catch (Exception exception) {
			}
			startPinger();
			cancel(true);
		}

		@Override
		protected Void doInBackground() throws Exception {
			Thread.currentThread().setName(getClass().getName());
			InputStream parametersInput = null;
			// Set for the whole upload, so a restarted pinger does not run the display and BLE
			// checks against the board in BIOS.
			SKIP_CHECK_VERSION = true;
			btnUpload.setEnabled(false);
			scanButton.setEnabled(false);
			menuItemRecoveryMotor.setEnabled(false);
			menuItemRecoveryDisplay.setEnabled(false);

			stopPinger();

			Thread.sleep(1000L);
			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_2"));
			overallProgressBar.setValue(currentStep);
			try {
				String remoteUrl = null;
				String rulesUrl = null;
				// MTI boards use the MTI folder. Other boards use <board>_<DISPLAY_TYPE> normally,
				// and /bin/RM/<board>/ with the rm_ image in recovery. The first else belongs to
				// the inner if and the second to the outer one.
				if (!isMTI())
				if (!menuItemRecoveryMotor.isSelected()) {
					remoteUrl = "/bin/" + Loader.folder + "/" + LoaderForm.BIOS_BOARD + "_" + DISPLAY_TYPE + "/micro_XMC4400.bin";
					rulesUrl = "/bin/" + Loader.folder + "/" + LoaderForm.BIOS_BOARD + "_" + DISPLAY_TYPE + "/rules.properties";
				} else {
					remoteUrl = "/bin/RM/" + LoaderForm.BIOS_BOARD + "/rm_micro_XMC4400.bin";
					rulesUrl = "/bin/RM/" + LoaderForm.BIOS_BOARD + "/rules.properties";
				}
				else {
					remoteUrl = "/bin/" + Loader.folder + "/MTI/Mot/micro_XMC4400.bin";
					rulesUrl = "/bin/" + Loader.folder + "/MTI/Mot/rules.properties";
				}

				InputStream binStream = Utils.getInputStreamContent(remoteUrl, Loader.offline);
				if (binStream == null)
					throw new IOException("bin not found");
				InputStream rulesStream = Utils.getInputStreamContent(rulesUrl, Loader.offline);
				if (rulesStream == null)
					throw new IOException("rules not found");
				// A CheckSumException from loading the image or the rules is reported as a wrong
				// checksum. An IOException, including the null-stream cases above, is reported as
				// no firmware.
				ml = new MicroLoader(binStream);
				ml.loadRules(rulesStream);
			} catch (IOException ioe) {
				stopUpdate(Loader.messageBundle.getString("loader.update.no_firmware"));
				return null;
			} catch (CheckSumException cse) {
				stopUpdate(Loader.messageBundle.getString("loader.update.wrong_checksum"));
				return null;
			}

			// The change-log name follows the default locale, for example changelog_it_IT.txt,
			// with changelog.txt as fallback.
			String changeLogName = "changelog_" + Locale.forLanguageTag(Locale.getDefault().toLanguageTag()) + ".txt";
			String contentUrl = null;
			String defaultUrl = null;
			if (menuItemRecoveryMotor.isSelected()) {
				contentUrl = "/bin/RM/" + LoaderForm.BIOS_BOARD + "/CHANGELOG/" + changeLogName;
				defaultUrl = "/bin/RM/" + LoaderForm.BIOS_BOARD + "/CHANGELOG/changelog.txt";
			} else {
				contentUrl = "/bin/" + Loader.folder + "/" + LoaderForm.BIOS_BOARD + "_" + DISPLAY_TYPE + "/CHANGELOG/" + changeLogName;
				defaultUrl = "/bin/" + Loader.folder + "/" + LoaderForm.BIOS_BOARD + "_" + DISPLAY_TYPE + "/CHANGELOG/changelog.txt";
			}
			changeLogForm.showContent(contentUrl, defaultUrl);
			String url = null;
			if (!menuItemRecoveryMotor.isSelected()) {
				currentStep++;
				lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_3"));
				overallProgressBar.setValue(currentStep);
				// Normal mode uses parameters<MOTOR_TYPE><DISPLAY_TYPE>.bin; for example, motor 0
				// and display 1 give parameters01.bin. MTI boards use parameters<MOTOR_TYPE>.bin.
				// The stream is opened now but read only by SerialDatabaseStringWriter, after the
				// firmware is in.
				if (isMTI())
					url = "/bin/" + Loader.folder + "/MTI/Mot/parameters" + MOTOR_TYPE + ".bin";
				else
					url = "/bin/" + Loader.folder + "/" + LoaderForm.BIOS_BOARD + "_" + DISPLAY_TYPE + "/parameters" + MOTOR_TYPE + DISPLAY_TYPE + ".bin";
				parametersInput = Utils.getInputStreamContent(url, Loader.offline);
				if (parametersInput == null) {
					stopUpdate(Loader.messageBundle.getString("loader.update.file_not_found"));
					return null;
				}
			} else {
				// only the MRC1 board has a recovery parameters file
				switch (LoaderForm.BIOS_BOARD) {
				case "MRC1":
					currentStep++;
					lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_3"));
					overallProgressBar.setValue(currentStep);

					url = "/bin/RM/" + LoaderForm.BIOS_BOARD + "/recovery.bin";
					parametersInput = Utils.getInputStreamContent(url, Loader.offline);
					if (parametersInput == null) {
						stopUpdate(Loader.messageBundle.getString("loader.update.file_not_found"));
						return null;
					}
					break;
				}
			}
			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_4"));
			overallProgressBar.setValue(currentStep);
			Header h = null;
			// Up to five hardware checks, 200 ms apart; an exception counts as a failed check.
			for (int checkRetry = 0; checkRetry < 5; checkRetry++) {
				try {
					Thread.sleep(200L);
					h = ml.checkForHardare();
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				if (h != null) {
					break;
				}
			}
			if (h == null) {
				// Before reporting no hardware, the port is opened and closed once more, leaving
				// it released; a port that cannot be reopened is reported the same way.
				try {
					Serial.closeConnection();
					Thread.sleep(100L);
					Serial.openConnection(lblSerialPort.getText(), SerialPort.BAUDRATE_115200);
					Thread.sleep(500L);
					Serial.closeConnection();
					Thread.sleep(100L);
				} catch (Exception exception) {
				}
				stopUpdate(Loader.messageBundle.getString("loader.update.no_hardware"));
				return null;
			}

			if (menuItemRecoveryMotor.isSelected()) {
				uploadProgressBar.setString(Loader.messageBundle.getString("loader.update.uploading_recovery"));
			} else {
				uploadProgressBar.setString(Loader.messageBundle.getString("loader.update.uploading_firmware"));
			}
			// The descriptor is picked by the micro version in the header. No match means the
			// image has no data for that micro.
			MicroDescriptor md = ml.getMicroDescriptor(h.getMicroVersion());
			String msg = "";
			if (md == null) {
				stopUpdate(Loader.messageBundle.getString("loader.update.no_firmware"));
				return null;
			}
			// The upload runs only when the rules accept the header. Its returned text is the
			// outcome: anything other than the localized success message is shown as the error.
			if (ml.checkRules(h)) {
				uploadProgressBar.setValue(0);
				uploadProgressBar.setMaximum(md.getDataSerial().size());
				msg = ml.serialUpdateFirmwareBios(md, this);
			} else {
				msg = Loader.messageBundle.getString("loader.update.firmware_not_valid");

			}

			// Cleared before the jump, so the wait below only ends on a detection made after the
			// board restarts.
			firmwareDetected = false;
			uploadProgressBar.setValue(0);
			Thread.sleep(1000L);

			if (!msg.equals(Loader.messageBundle.getString("loader.update.success"))) {
				stopUpdate(msg);
				return null;
			}

			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_5"));
			overallProgressBar.setValue(currentStep);

			// Sets the jump flag and jumps to the application, purging the port after each
			// command. The port is then closed so the pinger reopens it.
			Serial.sendSetJumpFlag((byte) 1);

			Serial.purge();
			Thread.sleep(500L);

			Serial.sendJumpToApplication();
			Serial.purge();
			Thread.sleep(500L);
			try {
				Serial.closeConnection();
				Thread.sleep(500L);
			} catch (Exception exception) {
			}
			startPinger();

			Thread.sleep(100L);

			// Waits for firmware in rounds. The first round is 400 checks of 100 ms; after each
			// round the port is closed, reopened and closed, and the pinger is restarted for
			// another 100 checks. The loop only ends on a detection or when the reopen throws.
			firmwareRetry = 400;
			while (!firmwareDetected) {
				Thread.sleep(100L);
				firmwareRetry--;
				if (firmwareRetry <= 0)
					try {
						stopPinger();
						Serial.closeConnection();
						Thread.sleep(1000L);
						Serial.openConnection(lblSerialPort.getText(), SerialPort.BAUDRATE_115200);
						Serial.closeConnection();
						startPinger();
						firmwareRetry = 100;
					} catch (Exception exception) {
						stopUpdate(Loader.messageBundle.getString("loader.update.bike"));
						return null;
					}
			}
			// fwVer must then be non-null within 50 more checks, 5 s in all.
			int count;
			for (count = 50; count > 0; count--) {
				Thread.sleep(100L);
				if (fwVer != null)
					break;
			}
			if (count <= 0) {
				stopUpdate(Loader.messageBundle.getString("loader.update.bike"));
				return null;
			}

			stopPinger();
			SKIP_CHECK_VERSION = false;
			// Normal mode: the parameter stream goes to SerialDatabaseStringWriter, which closes
			// it after reading.
			if (!menuItemRecoveryMotor.isSelected()) {
				currentStep++;
				currentStep++;
				lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_6"));
				overallProgressBar.setValue(currentStep);
				uploadProgressBar.setValue(0);

				uploadProgressBar.setString(Loader.messageBundle.getString("loader.update.uploading_parameters"));
				databaseWorker = new SerialDatabaseStringWriter(parametersInput);
				databaseWorker.execute();
			} else {
				// In recovery, only the first board name has a recovery parameter file to write.
				// For any other board the controls are reset and serialMotorUpdate runs again with
				// recovery deselected, so the normal motor update follows.
				boolean enableParameters = false;
				switch (LoaderForm.BIOS_BOARD) {
				case "MRC1":
					enableParameters = true;
					break;
				}
				if (enableParameters) {
					currentStep++;
					lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_5"));
					overallProgressBar.setValue(currentStep);

					uploadProgressBar.setValue(0);
					databaseWorker = new SerialDatabaseStringWriter(parametersInput);
					databaseWorker.execute();
				} else {
					btnUpload.setEnabled(true);
					scanButton.setEnabled(true);
					menuItemRecoveryMotor.setEnabled(true);

					if (menuItemRecoveryMotor.isSelected()) {
						menuItemRecoveryMotor.setSelected(false);
						configureSteps();
					}
					menuItemRecoveryDisplay.setEnabled(true);
					// The pinger starts 25 ms after the reset and gets 500 ms to read the board
					// before the controls are disabled again and the normal update begins.
					Thread.sleep(25L);
					startPinger();
					Thread.sleep(500L);
					btnUpload.setEnabled(false);
					scanButton.setEnabled(false);
					menuItemRecoveryMotor.setEnabled(false);
					menuItemRecoveryDisplay.setEnabled(false);
					serialMotorUpdate();
				}
			}
			return null;
		}

		/**
		 * Sets the upload bar to the given value; its maximum was set to the size of the
		 * descriptor's serial data.
		 */
		public void printMessage(int value) {
			uploadProgressBar.setValue(value);
		}
	}

    /**
     * Runs one whole update on a worker thread. It stops the pinger, fixes the steps from the
     * recovery selections or the pinger's UPDATE_* flags and sizes the overall bar. It then runs
     * display, motor, BLE core and BLE app in that order: for each it calls the preparing method,
     * polls the step's finished flag every 0.5 s (2 s for the motor) while blinking the status
     * icon, and marks the row passed or failed. At the end it closes the port, shows the result
     * and enables Back and Next.
     */
    public class UpdateManager extends SwingWorker<Void, Void> {

        @Override
        protected Void doInBackground() throws Exception {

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

            // Step budget: 1, plus 6 each for display, motor and BLE app and 5 for BLE core. For
            // example, motor and display give 13. A motor recovery adds 6 more on top of the
            // motor's own 6.
            int totalSteps = 1;

            // Recovery selections override the pinger's choices. Display recovery runs the display
            // step alone.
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
                totalSteps = totalSteps + 6;
            }

            if (menuItemRecoveryBle.isSelected()) {  // flag recovery selezionato
                ON_RECOVERY = true;
                UPDATE_MOTOR = false;
                UPDATE_DISPLAY = false;
                UPDATE_BLE_CORE = true;
                UPDATE_BLE_APP = true;
            }

            // Steps not chosen start as finished, so nothing ever waits on them.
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

            Thread.sleep(500);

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

                // Writes enableDisplayCloudDrive=1 as a probe. No reply with command 2 within 100
                // ms ends the display step as failed before any other display work.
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

                // Refreshes the online display version for family 6, or for family 5 in recovery;
                // the file name follows the family, for example displayV6.txt.
                if ((ON_RECOVERY && DISPLAY_FAMILY == 5) || DISPLAY_FAMILY == 6) {
                    getDisplayVersion("displayV" + DISPLAY_FAMILY + ".txt");
                }
                boolean blink = false;

                // Ends when the display worker, or an early exit in serialUpdateDisplay, sets
                // UPDATE_FINISHED_DISPLAY, or at once when the error flag is set.
                while (!UPDATE_FINISHED_DISPLAY) {

                    // interrompo update in caso di errori
                    if (UPDATE_FINISHED_WITH_ERROR) {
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
                    // On success the published version is copied into the local column instead of
                    // being read from the display again.
                    lblDisplayLocal.setText(lblDisplayOnline.getText());
                }

                // With the pinger stopped, gives the display up to 10 s, polled every 200 ms, to
                // answer with its version before the motor step starts.
                stopPinger();

                long start = System.currentTimeMillis();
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

                // serialMotorUpdate runs on this thread until it starts SerialMotorUpdater,
                // including the BIOS wait of up to 15 s.
                serialMotorUpdate();

                boolean blink = false;

                while (!UPDATE_FINISHED_MOTOR) {

                    // interrompo update in caso di errori
                    if (UPDATE_FINISHED_WITH_ERROR) {
                        ON_UPDATE = false;
                        startPinger();
                        break;
                    }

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
                    // A successful motor step also marks the display row as passed and copies its
                    // published version.
                    lblMotorLocal.setText(lblMotorOnline.getText());

                    lblDisplayStatus.setIcon(passIcon);
                    lblDisplayLocal.setText(lblDisplayOnline.getText());
                }

            }

            ///////////////////////////////////////////////////////////////
            // CORE BLE
            ///////////////////////////////////////////////////////////////

            // aggiorno core solo se il modulo non è MTI
            if (UPDATE_BLE_CORE && !isMTI()) {
                // On MTI boards this block is skipped, and UPDATE_FINISHED_BLE_CORE is never
                // waited on.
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

                // MTI boards use the external uploader in SerialBleMTIUpdater; other boards use
                // the AT-command worker.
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

                // After the BLE app step the board restarts. The pinger stays stopped, the port is
                // closed and waitRestart shows a 40 s countdown.
                stopPinger();
                Thread.sleep(1000);

                try {
                    Serial.closeConnection();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                waitRestart();

            }

            stopPinger();

            Thread.sleep(1000);

            // se test ciclico avvio l'aggiornamento BT ciclico
            if (Loader.cyclicTest) {
                CyclicBTUpdateTest.cyclicBTUpdate(lblSerialPort.getText(), 500);
            }

            try {
                Serial.closeConnection();

            } catch (Exception e) {
                e.printStackTrace();
            }

            Thread.sleep(1500);

            // The overall bar is filled at the end whether or not the steps used the whole budget.
            overallProgressBar.setValue(totalSteps);

            if (UPDATE_FINISHED_WITH_ERROR) {
                JOptionPane.showMessageDialog(null, Loader.getMsgUpdateFailed(),
                        "Update status", JOptionPane.INFORMATION_MESSAGE);

            } else {

                String message = Loader.getMsgUpdateSuccess();
                // Falls back to a fixed text when the success message is null or blank.
                if (message == null || message.trim().isEmpty()) {
                    message = "Update Completato";
                }

                JOptionPane optionPane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE);
                // An always-on-top dialog, so the result is not hidden behind other windows.
                JDialog dialog = optionPane.createDialog(null, "Update status");
                dialog.setAlwaysOnTop(true);
                dialog.setVisible(true);

            }

            if (changeLogForm != null) {
                changeLogForm.dispose();
            }

            btnNext.setEnabled(true);
            btnBack.setEnabled(true);

            // Clearing ON_UPDATE lets the next pinger run its full checks.
            ON_UPDATE = false;

            return null;
        }

    }

    /**
     * Fills a progress bar over the given number of seconds while an external tool runs without
     * reporting progress; cancel(true) stops it where it is.
     */
    private static class ProgressSimulation extends SwingWorker<Void, Integer> {

        private final JProgressBar progressBar;
        private final int seconds;

        public ProgressSimulation(JProgressBar progressBar, int seconds) {
            this.progressBar = progressBar;
            this.seconds = seconds;
        }

        /**
         * Publishes every value from 0 to seconds × 10, one per 100 ms; for example, 35 s gives
         * 351 values ending at 350. It stops early when cancelled.
         */
        @Override
        protected Void doInBackground() throws Exception {
            // un passo ogni 100 ms
            int steps = seconds * 10;
            progressBar.setMinimum(0);
            progressBar.setMaximum(steps);
            for (int i = 0; i <= steps && !isCancelled(); i++) {
                publish(i);
                Thread.sleep(100);
            }
            return null;
        }

        /**
         * Swing can merge several published values into one call; only the newest is shown, and
         * nothing is shown after cancellation.
         */
        @Override
        protected void process(List<Integer> values) {
            if (!isCancelled()) {
                progressBar.setValue(values.get(values.size() - 1));
            }
        }
    }

    /**
     * Plain progress bar look whatever the look and feel: the bar in the foreground colour, the
     * text black over the empty part and white over the filled part.
     */
    private static class EmptyProgressBarUI extends BasicProgressBarUI {

        @Override
        protected Color getSelectionBackground() {
            return Color.black;
        }

        @Override
        protected Color getSelectionForeground() {
            return Color.white;
        }
    }
}
