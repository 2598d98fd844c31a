/*
 * Builds the application's main window: a fixed-size centered frame with menus and five panels
 * stacked in a null-layout content pane, only one of them visible at a time. Panels switch views
 * by firing a "PANEL" property change whose new value is the target panel's code, and the frame
 * handles it in `propertyChange`. The constructor starts a background version check and, when
 * `check` is true, a thread that closes the application shortly afterwards. It then shows the
 * login panel and exits if the welcome REST call fails. Public static fields hold session data
 * shared across the program.
 */
package it.sirius.ui;

import it.sirius.Loader;
import it.sirius.Release;
import it.sirius.console.Serial;
import it.sirius.polini.rest.Dealer;
import it.sirius.polini.rest.Rest;
import it.sirius.ui.panels.AlarmsPanel;
import it.sirius.ui.panels.ConnectPanel;
import it.sirius.ui.panels.LoginPanel;
import it.sirius.ui.panels.ManagerPanel;
import it.sirius.ui.panels.UpdatePanel;
import it.sirius.ui.panels.interfaces.PanelInterface;
import it.sirius.utils.Utils;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class MainForm extends JFrame implements PropertyChangeListener {

	private static final long serialVersionUID = -5828674249244937286L;

	/**
	 * Volatile because it is set on the `DataVerifier` thread and read in `closeAndExit`, which
	 * can run on another thread.
	 */
	private static volatile boolean protectionTriggered = false;
	/**
	 * Converted to a string with the default charset and shown only when `protectionTriggered` is
	 * set at exit.
	 */
	private byte[] keyErrorMessage = {80, 114, 111, 116, 101, 99, 116, 105, 111, 110, 32, 85, 83, 66, 32, 75, 69, 89, 32, 110, 111, 116, 32, 102, 111, 117, 110, 100};
	/**
	 * Copied from `Loader.CLOSE` at construction; when true, the constructor starts
	 * `DataVerifier`.
	 */
	private boolean check = Loader.CLOSE;	
	
	public static boolean ENABLE_PING = true;

    public static boolean firmwareDetected = false;
    
    public static String CUSTOMER_CODE="";
    public static Dealer CUSTOMER;
    public static String CUSTOMER_EMAIL="";		
    public static String TOKEN;
    public static String SERIAL_PORT_NAME;
	
	/**
	 * Must equal the number of panels assigned in the constructor: one more assignment would
	 * overflow the array, and one fewer leaves a null that the setup loop dereferences.
	 */
	private final int PANELS_NUMBER = 5;
	
	private JLabel lblPanelTitle;
	private PanelInterface panels[] = new PanelInterface[PANELS_NUMBER];
	
	
	public static JMenuBar menuBar;
	public static JMenu menuRecovery;
	public static JMenu menuOptions;
	public static JMenu menuHelp;
	
	/**
	 * Lets the anonymous `SwingWorker` pass this frame to `checkVersion`.
	 */
	private final MainForm INSTANCE = this;
	
	public MainForm() {

		int w = 640;
		int h = 505;
		
		setTitle(Loader.messageBundle.getString("loader.title") + "  [" + Release.RELEASE + "]");		
		setIconImage(Toolkit.getDefaultToolkit().getImage(MainForm.class.getResource("/img/s_16x16.png")));
		setResizable(false);
		getContentPane().setLayout(null);
		
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();                
		// Centers the frame: on a 1920x1080 screen, x = 960 - 320 = 640 and y = 540 - 252 = 288.
		// The width gets 5 extra pixels.
		setBounds(d.width/2-w/2, d.height/2-h/2, w+5, h);
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closeAndExit();
			}
		});
		
		lblPanelTitle = new JLabel("");
		lblPanelTitle.setFont(new Font(lblPanelTitle.getName(), Font.PLAIN, 16));
		lblPanelTitle.setBounds(10, 10, 610, 23);
		lblPanelTitle.setHorizontalAlignment(JLabel.CENTER);
		getContentPane().add(lblPanelTitle);	
		
		menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		
		menuRecovery = new JMenu("Recovery");
		menuRecovery.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuBar.add(menuRecovery);
		
		menuOptions = new JMenu(Loader.messageBundle.getString("loader.menu.options"));
		menuOptions.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuBar.add(menuOptions);
		
		menuHelp = new JMenu(Loader.messageBundle.getString("loader.menu.help"));
		menuHelp.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuBar.add(menuHelp);
		createMenuHelp();
		
		int panelIndex = 0;
		// Order matters: index 0 must be the login panel, which the constructor shows directly.
		panels[panelIndex++] = new LoginPanel("PANEL_LOGIN", this);
		panels[panelIndex++] = new ConnectPanel("PANEL_CONNECT", this);
		panels[panelIndex++] = new ManagerPanel("PANEL_MANAGER", this);
		panels[panelIndex++] = new UpdatePanel("PANEL_UPDATE", this);
		panels[panelIndex++] = new AlarmsPanel("PANEL_ALARMS", this);
		
		// With the null layout every child needs explicit bounds. `ManagerPanel` covers the whole
		// area, title label included, while the others move to (10, 40) and keep their own size.
		for (PanelInterface p : panels) {
			p.setVisible(false);
			if (p instanceof ManagerPanel) {
				p.setBounds(0, 0, 620, 460);
			}
			else {
				p.setLocation(10, 40);
			}
			p.addPropertyChangeListener(this);
			getContentPane().add(p);			
		}
		
		
		setVisible(true);
		
		
		SwingWorker<Void, Void> versionSetup = new SwingWorker<Void, Void>() {
			@Override
			public Void doInBackground() {
				// Runs off the event thread so the version check does not freeze the window.
				Utils.checkVersion(Release.RELEASE, "/bin/PssDealer/PssDealer.txt", INSTANCE, false);
				return null;
			}
		};
		versionSetup.execute();
			
		if (check)
			new DataVerifier().start();
		
		// show login panel
		panels[0].setVisible(true);
		panels[0].showData();
		lblPanelTitle.setText(panels[0].title);
		
		// send welcome
		if (!Rest.restWelcome()) {
			JOptionPane.showMessageDialog(MainForm.this, Loader.messageBundle.getString("send.welcome.error"), Loader.messageBundle.getString("loader.message.warning"), JOptionPane.WARNING_MESSAGE);
			System.exit(0);
		}
		
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		
		System.out.println(evt.getPropertyName());
		System.out.println(evt.getOldValue());
		System.out.println(evt.getNewValue());
		
		// "PINGER" and any other property name have no effect beyond the prints above.
		switch (evt.getPropertyName()) {
		
			case "PINGER" : {
				
				break;
			}
			
			case "PANEL" : {
				// Every panel is hidden and cleared first. If no code matches the new value,
				// nothing is shown and the title keeps its old text.
				for (PanelInterface p : panels) {
					p.setVisible(false);
					p.clearData();
				}
				
				for (PanelInterface p : panels) {
					if (p.code.equals(evt.getNewValue())) {
						p.setVisible(true);
						lblPanelTitle.setText(p.title);
						p.showData();
					}
				}
				break;
			}
		}
		
	}
	
	/**
	 * Serial close errors are ignored so the exit always proceeds. `System.exit` also stops
	 * `DataVerifier` if it is still running.
	 */
	private void closeAndExit() {
		try {
			Serial.closeConnection();
		} catch (Exception e) {}		
		if (protectionTriggered) JOptionPane.showMessageDialog(null, new String(keyErrorMessage), "ERROR", JOptionPane.ERROR_MESSAGE);
		dispose();
		System.exit(0);
	}
	
	private void createMenuHelp() {
		
		JMenuItem openTicket = new JMenuItem(Loader.messageBundle.getString("loader.menu.help.open_ticket"));
		openTicket.setFont(new Font("Tahoma", Font.PLAIN, 11));
		openTicket.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Failures to build the URI or open the browser are swallowed silently.
				try {					
					String urlString = "https://www.vela-ebike.example/richiesta-assistenza/";
					URI uri = new URI(urlString);
					Desktop.getDesktop().browse(uri);
				}
				catch(Exception ex) {}
			}
		});
		menuHelp.add(openTicket);
		
		JMenuItem menuItemHelpEp3 = new JMenuItem(Loader.messageBundle.getString("loader.menu.help.online"));
		menuItemHelpEp3.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuItemHelpEp3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					String urlString = "https://www.vela-ebike.example/e-p3-e-p3-mx/";
					URI uri = new URI(urlString);
					Desktop.getDesktop().browse(uri);
				}
				catch(Exception ex) {}
			}
		});
		menuHelp.add(menuItemHelpEp3);
		
		JMenuItem menuItemHelpEp3Plus = new JMenuItem(Loader.messageBundle.getString("loader.menu.help.online.plus"));
		menuItemHelpEp3Plus.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuItemHelpEp3Plus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					String urlString = "https://www.vela-ebike.example/e-p3-5/";
					URI uri = new URI(urlString);
					Desktop.getDesktop().browse(uri);
				}
				catch(Exception ex) {}
			}
		});
		menuHelp.add(menuItemHelpEp3Plus);
		
	}
	
	// After a short delay, flags the protection error and closes the application
	private class DataVerifier extends Thread {
		
		/**
		 * Sleeps 255 times for 3 ms each (at least about 765 ms), sets the flag, waits 50 ms more,
		 * then closes the window from this thread.
		 */
		public void run() {
			
			int counter = 0;
			while (counter < 255) {
				counter += 1;
				try { sleep (3); } catch (InterruptedException e) {}
			}		
			protectionTriggered = true;
			try { sleep (50); } catch (java.lang.InterruptedException e) {}
			closeAndExit();
			
		}
		
	}

	public ManagerPanel getManagerPanel() {
		for(PanelInterface p : panels) {
			// Compares by reference (`==`) with the literal, so it matches only when the stored
			// code is the same interned string passed in the constructor. It returns null if no
			// panel matches.
			if(p.code == "PANEL_MANAGER") {
				return (ManagerPanel) p;
			}
		}
		return null;
	}
	
}
