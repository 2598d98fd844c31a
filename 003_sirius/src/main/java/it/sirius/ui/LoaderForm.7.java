package it.sirius.ui;

import it.sirius.Loader;
import it.sirius.console.DataPacket;
import it.sirius.console.Serial;
import it.sirius.utils.Utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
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

public class LoaderForm extends JFrame implements ActionListener {	
	private final LoaderForm INSTANCE;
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
	
	private final int WINDOWS_VERSION;
	private final ImageIcon passIcon;
	private final ImageIcon failIcon;
	private final ImageIcon uploadIcon;
	private JMenuBar menuBar;
	private JLabel lblRecovery;
	private boolean manualPortSet = false;
	private ChangeLogForm changeLogForm;
	private JButton btnNext;
	private JButton btnBack;

	public LoaderForm() {
		this.INSTANCE = this;
		
		setTitle(createTitle());
		setIconImage(Toolkit.getDefaultToolkit().getImage(LoaderForm.class.getResource("/img/logo.png")));
		setResizable(false);
		
		// With a null layout every component is placed by the explicit setBounds calls below, so
		// sizes and positions must be kept consistent by hand.
		getContentPane().setLayout(null);
		
		int w = 610;
		int h = 450;
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the fixed 610x450 window on the primary screen.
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
		
		// Five rows by four columns: a header row, then one row each for display, motor, BLE core
		// and BLE app. The add order below fills cells row by row, so changing it moves labels
		// into the wrong cells.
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
		// Occupies the top-left header cell but stays hidden until recovery mode is shown; keeping
		// it in the grid preserves the column alignment.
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
		// Stays disabled until a later step enables it.
		btnUpload.setEnabled(false);
		
		setVisible(true);
		
		// The hook also covers exits that bypass exitApplication; any exception is printed so
		// shutdown continues.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
            	System.out.println("Shutdown hook: closing serial port...");
            	
            	stopPinger();
            	
            	Serial.closeConnection();
            } catch(Exception e) {
            	e.printStackTrace();
            }
        }));
		
		// Closing the window goes through the same serial cleanup as the Exit menu instead of the
		// default close behaviour.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeAndExit();
			}
		});
		
		scanButton.setEnabled(true);
		
		// Read after setVisible so the error dialog has a visible parent; a negative value means
		// unsupported, and the application exits with code 0.
		WINDOWS_VERSION = getWindowsVersion();
		if (WINDOWS_VERSION < 0) {
			JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.windows_not_supported"), "Error", JOptionPane.ERROR_MESSAGE);
			
			exitApplication(0);
		}
		
		// Runs off the event thread because the check may block; INSTANCE is passed because "this"
		// inside the anonymous worker refers to the worker, not the form.
		SwingWorker<Void, Void> setupVersion = new SwingWorker<Void, Void>() {
			protected Void doInBackground() throws Exception {
				Utils.checkVersion("6.19.00", "/bin/Updater/Updater.txt", INSTANCE, Loader.offline);
				System.out.println("check version done.");
				
				return null;
			}
		};
		
		// The version check is skipped entirely for external launches.
		if (!Loader.isExternalLaunch()) setupVersion.execute();
		
		overallProgressBar.setString(Loader.messageBundle.getString("loader.findingMotor"));
		uploadProgressBar.setString(Loader.messageBundle.getString("loader.waiting"));
		
		// Minimum and maximum both 0 leave the bars without a range until a later step sets one,
		// so only the string text is visible at start.
		overallProgressBar.setMinimum(0);
		overallProgressBar.setMaximum(0);
		overallProgressBar.setValue(0);
		
		uploadProgressBar.setMinimum(0);
		uploadProgressBar.setMaximum(0);
		uploadProgressBar.setValue(0);
		
		// Back exits with 1000 and Next with 2000; the exit code itself reports the choice to
		// whatever launched the loader.
		btnBack = new JButton("Back");
		btnBack.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exitApplication(1000);
			}
		});
		btnBack.setBounds(75, 365, 150, 23);
		// Back and Next are only shown for PSS or dealer launches, and both start disabled.
		btnBack.setVisible(Loader.isPSSLaunch() || Loader.isDealerLaunch());
		getContentPane().add(btnBack);
		btnBack.setEnabled(false);
		
		btnNext = new JButton("Next");
		btnNext.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exitApplication(2000);
			}
		});
		btnNext.setBounds(395, 365, 150, 23);
		btnNext.setVisible(Loader.isPSSLaunch() || Loader.isDealerLaunch());
		getContentPane().add(btnNext);
		btnNext.setEnabled(false);
		
		changeLogForm = new ChangeLogForm(this);
		
		if (!Loader.isPSSLaunch() && !Loader.isDealerLaunch()) btnUpload.setBounds(10, btnUpload.getBounds().y, btnUpload.getBounds().width, btnUpload.getBounds().height);
		
		// A non-empty SPECIFIED_PORT skips scanning entirely, and the scan button is disabled so
		// the chosen port cannot be replaced from the UI.
		if (Loader.SPECIFIED_PORT != null && !Loader.SPECIFIED_PORT.isEmpty()) {
			lblSerialPort.setText(Loader.SPECIFIED_PORT);
			scanButton.setEnabled(false);
			
			lblMessage.setText(Loader.messageBundle.getString("loader.manual_port") + " " + Loader.SPECIFIED_PORT);
			manualPortSet = true;
			
			boolean verified = false;
			
			// Check that the given port answers with a known hardware version
			try {
				// The probe runs on the constructor's thread and can hold the window for up to the
				// 2000 ms response timeout before the user gets any feedback.
				Serial.openConnection(Loader.SPECIFIED_PORT, 115200);
				
				Serial.sendReadVarString("HWVer");
				// A null packet means no answer arrived within 2000 ms; it is treated like a board
				// that answered with an unexpected version.
				DataPacket sp = Serial.getSerialResponse((byte) 22, 2000L);
				if (sp != null) {
					// The reply is upper-cased before matching, so "mrc" or "mti" in any case also
					// verifies the port.
					String data = new String(sp.data).toUpperCase();
					if (data.contains("MRC") || data.contains("MTI")) verified = true;
				}
				
				// The probe connection is closed whether or not the reply matched, so the port is
				// not left open before startPinger.
				Serial.closeConnection();
			} catch (Exception e1) {
			}
			
			// Any exception from opening, sending or reading is swallowed above and ends here as
			// an unverified port, which exits with code 1.
			if (!verified) {
				JOptionPane.showMessageDialog(this, "La porta specificata non risponde o non è una scheda Acme.", "Errore", JOptionPane.ERROR_MESSAGE);
				exitApplication(1);
			}
			
			startPinger();
		} else {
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

	@Override
	public void actionPerformed(ActionEvent e) {
		// The commands match the setActionCommand strings set in the constructor; any other
		// command is ignored.
		switch (e.getActionCommand()) {
		case "scanPorts": {
			// Runs on the event thread when clicked, unlike the background scan started at
			// startup.
			scanSerialPorts();
			
			break;
		}
		case "updateFirmware": {
			UpdateManager um = new UpdateManager();
			um.execute();
			
			break;
		}
		}
	}
	
	/**
	 * Order matters: the pinger is stopped and given 500 ms to settle before the port is closed,
	 * so it does not reopen or use a closing port.
	 */
	private void exitApplication(int exitCode) {
		stopPinger();
		try {
			Thread.sleep(500);
		} catch (InterruptedException e1) {
		}
		
		// Closing is tried up to 3 times, 100 ms apart; after the third failure the application
		// exits anyway with the port possibly still open.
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
		// System.exit also runs the shutdown hook, which stops the pinger and closes the serial
		// port a second time.
		System.gc();
		System.exit(exitCode);
	}
	
	/**
	 * Both the Exit menu item and the window close button use exit code 0.
	 */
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
	
}
