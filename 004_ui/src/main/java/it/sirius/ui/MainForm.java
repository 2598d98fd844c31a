/*
 * The main window. It holds four panels in one absolutely positioned pane, shows one at a time,
 * and switches panels when a panel fires a "PANEL" property change carrying the target code. On
 * construction it builds the menus, adds the panels, starts a background version check and starts
 * the protection-key watch. It then shows the first panel and posts welcome data to the REST
 * server, exiting if that post fails. Public static fields hold session values such as the
 * customer, token and serial port name.
 */
package it.sirius.ui;

import Aladdin.Hasp;

import it.sirius.Loader;
import it.sirius.console.Serial;
import it.sirius.polini.rest.Dealer;
import it.sirius.polini.rest.Rest;
import it.sirius.ui.panels.ConfigurePanel;
import it.sirius.ui.panels.ConnectPanel;
import it.sirius.ui.panels.LoginPanel;
import it.sirius.ui.panels.RegisterPanel;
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
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import jssc.SerialPort;

public class MainForm extends JFrame implements PropertyChangeListener
{
	private static final long serialVersionUID = -5828674249244937286L;
	
	private ProtectionPinger protectionPinger;
	
    /**
     * Polls the protection key every 500 ms while check is false. The first failed login starts
     * the DataVerifier shutdown thread and sets check, which stops further logins. The loop keeps
     * sleeping and never returns.
     */
    private class ProtectionPinger extends javax.swing.SwingWorker<Void, Void>
    {
        @Override
        protected Void doInBackground() throws Exception
        {
        	String haspKey = "9IKYhKrQ0rdPbg+iFKbkD5WYfZyL3haSDjRK4g4Qwd4bKBY3xQcXMRMjYUmQ0tx0XDD3/nyW8PZY5m7DBOWc8BgMPOhRRcFSP/PKNk3kZ8bWKs1ISAX/HYIeBP8gZbLXgXoxf4FUz4Oq4K56Lf2M3ZN18eCiTIUwMJiRAdv3hmZPdTfCl8mGAdga0yOFhujn0EkcJU+AF/bbEWI3HqqdY1J4EqsUHaWWUWiPiSECEl/YOea6vb8DbDEnc5hwzBjZW6nEaVrX/x4WjYfgoezrqpJ+zRmWhz84OoqZrJ0QbYwTZCOe2lgmkaHHsTWbmxZhvFjBsDT6HNliISvUNoV8+25iptali7IVMqzQ8EEzaQ6V9atzbRKkKI1LBQO+6tsTLo4EUCVqdr9/m6rBUD3erPcNH4aGEwldU0h/5A4oSUOQl8zbnI0W2xvTgJztiqNOvHSRG7xHF+Bs4W9lFPQ8HFYUaWH0NZIyzfmoQoybKIcfe4ofPyh0J5+QGLJEr5d7F2athwIhZOxsSfrT324CvkxzjOVVUwAb1uGDoIELPxdukuUhU4WVU3uWdHI9ZCNAm+6wDkPFvQmWYDyhJ2rGoOORovV2YDA/CPWzzFXNjje1ZqjCfyuvGVDAkv8znZ6hogRBmcrzO/JORK8mllKaOnrrkNAylSq2I9O0p2e2muU+N9sLX0Hurv5+7yb0+9qJfHw/xHFNe7OsfJ5uEqPFsIKsHGlH4br83O0qYov04yuvzucWy7W70FeKhgpB2p5doDqoZDbym7DaGvIh5vr5Ze4tu/9fEvh0f5WZuHfJraM+MrqjuvLVJLMXm62PXKJ8cNz/vOHAaVcd+OHRZgeBu6lK7i49mv9tzl/802+vU/nET67bAVkxUZS1Cnyrk58MAvlC6YSz9jK/ItR7mSOTa8lPFNAfIIyoIbRfCaVieJdqI9f5ZxbD88sQ3woldXFYPQ4hsbBDdSYPt9ESlr6zfw==";
        	Hasp hasp = null;
        	while(true)
        	{
              	if (!MainForm.this.check)
              	{
            		// A fresh Hasp is created and logged out each round, whatever the login
            		// status.
            		hasp = new Hasp(0L);
            		hasp.login(haspKey);
            		// Any non-zero status is treated as a missing or rejected key.
            		int status = hasp.getLastError();
            		if (status != 0)
            		{
        				(new DataVerifier()).start();
        				check = true;
            		}
            		hasp.logout();
              	}
        		Thread.sleep(500L);
        	}
        }
    }
    
    /**
     * Volatile because DataVerifier sets it on its own thread, while closeAndExit may read it on
     * the event thread from windowClosing.
     */
    private static volatile boolean keyMissing = false;
	/**
	 * Turned into the error dialog text in closeAndExit using the platform default charset.
	 */
	private byte[] keyMissingMessage = {80, 114, 111, 116, 101, 99, 116, 105, 111, 110, 32, 85, 83, 66, 32, 75, 69, 89, 32, 110, 111, 116, 32, 102, 111, 117, 110, 100};

    /**
     * If this starts true, the constructor starts the shutdown thread at once instead of the
     * pinger.
     */
    private boolean check = Loader.CLOSE;
	public static boolean ENABLE_PING = true;
    public static boolean firmwareDetected = false;
	public static String CUSTOMER_CODE;
	public static Dealer CUSTOMER;
	public static String CUSTOMER_EMAIL = "";
	public static String ASSEMBLY_SITE;
	public static String REFERENT;
	public static String TOKEN;
	public static String SERIAL_PORT_NAME; 
	/**
	 * This must equal the number of panels created in the constructor; one more panel without
	 * raising it throws ArrayIndexOutOfBoundsException.
	 */
	private final int PANELS_NUMBER = 4;
	private JLabel lblPanelTitle;
	private PanelInterface[] panels = new PanelInterface[PANELS_NUMBER];
	public static JMenuBar menuBar;
	public static JMenu menuFile;
	public static JMenu menuRecovery;
	public static JMenu menuOptions;
	public static JMenu menuHelp;
	/**
	 * Lets the anonymous SwingWorker pass this form, since this inside it refers to the worker.
	 */
	private final MainForm INSTANCE = this;

	public MainForm()
	{
		setTitle(Loader.messageBundle.getString("loader.title") + "  [" + "2.99.22" + "]");
		setIconImage(Toolkit.getDefaultToolkit().getImage(MainForm.class.getResource("/img/s_16x16.png")));
		setResizable(false);
		getContentPane().setLayout(null);
		int w = 640;
		int h = 505;
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the window on the screen. For example, on a 1920x1080 screen: x = 960 - 320 =
		// 640 and y = 540 - 252 = 288.
		setBounds(d.width / 2 - w / 2, d.height / 2 - h / 2, w + 5, h);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				closeAndExit();
			}
		});
		lblPanelTitle = new JLabel("");
		lblPanelTitle.setFont(new Font(lblPanelTitle.getName(), Font.PLAIN, 16));
		lblPanelTitle.setBounds(10, 10, 610, 23);
		lblPanelTitle.setHorizontalAlignment(SwingConstants.CENTER);
		getContentPane().add(lblPanelTitle);
		menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		menuFile = new JMenu("File");
		menuFile.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuBar.add(menuFile);
		menuHelp = new JMenu(Loader.messageBundle.getString("loader.menu.help"));
		menuHelp.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuBar.add(menuHelp);
		createMenuHelp();
		int panelIndex = 0;
		// These codes are what propertyChange matches against the "PANEL" event value, and their
		// order fixes panels[0] as the start panel.
		panels[panelIndex++] = new LoginPanel("PANEL_LOGIN", this);
		panels[panelIndex++] = new ConnectPanel("PANEL_CONNECT", this);
		panels[panelIndex++] = new ConfigurePanel("PANEL_CONFIG", this);
		panels[panelIndex++] = new RegisterPanel("PANEL_REGISTER", this);
		for (PanelInterface p: panels)
		{
			p.setVisible(false);
			// All panels share one spot and are stacked; only the visible one is seen.
			p.setLocation(10, 40);
			p.addPropertyChangeListener(this);
			getContentPane().add(p);
		}
		setVisible(true);
		SwingWorker<Void, Void> versionSetup = new SwingWorker<Void, Void>()
		{
			@Override
			public Void doInBackground()
			{
				// Runs off the event thread so a slow network check does not freeze the window
				// that was just shown.
				Utils.checkVersion("2.99.22", "/bin/PssManufacturer/PssManufacturer.txt", INSTANCE, false);
				return(null);
			}
		};
		versionSetup.execute();
		//AVVIA IL THREAD CHE CONTROLLA SE LA CHIAVE C'E'
		if (check)
		{
			(new DataVerifier()).start();		
		}
		else
		{
			protectionPinger = new ProtectionPinger();
			protectionPinger.execute();
		}
		//MOSTRA IL PRIMO PANELLO
		panels[0].setVisible(true);
		panels[0].showData();
		lblPanelTitle.setText(panels[0].title);

		/********************** POST WELCOME USER DATA TO REST SERVER *******************/
        if (!Rest.restWelcome())//post welcome user data to rest server
        {
            // Without a successful welcome post, the program ends after the warning.
            JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("send.welcome.error"), Loader.messageBundle.getString("loader.message.warning"),JOptionPane.WARNING_MESSAGE);
			System.exit(0);
        }
		/********************************************************************************/

	}
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		System.out.println(evt.getPropertyName());
		System.out.println(evt.getOldValue());
		System.out.println(evt.getNewValue());
		switch(evt.getPropertyName())
		{
			case "PANEL":
				// Panels of the dealer that this program does not have: after the update comes
				// Configure, which reads the unit on the port Connect found (Connect reopens it only
				// after the updater); Configure's Back leads to Connect, to run the update again.
				Object code = evt.getNewValue();
				if ("PANEL_MANAGER".equals(code))
				{
					code = "PANEL_CONFIG";
					// CUSTOMER must already be set here, or this throws a NullPointerException.
					REFERENT = CUSTOMER.REFERENT;
					try
					{
						// A failure to open the port is only printed, and the switch to the
						// configure panel still happens.
						Serial.openConnection(SERIAL_PORT_NAME, SerialPort.BAUDRATE_115200);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else if ("PANEL_UPDATE".equals(code))
				{
					code = "PANEL_CONNECT";
				}
				// Every panel is cleared first, including the target, so the target's showData
				// starts from empty data. If no panel matches the code, all panels stay hidden and
				// the title is unchanged.
				for (PanelInterface p: panels)
				{
					// PER TUTTI I PANEL DE-ATTIVA E NEGA TUTTI I DATI
					p.setVisible(false);
					p.clearData();
				}
				for (PanelInterface p: panels)
				{
					if (p.code.equals(code))
					{
						// ATTIVA IL PANEL CORRETTO
						p.setVisible(true);
						// FA MOSTRARE I DATI DI PANEL AL SUO PANEL
						p.showData();
						// MOSTRA LA TITLE DEL PANEL
						lblPanelTitle.setText(p.title);
					}
				}
				break;
			// "PINGER" events and any other property names cause no change.
			case "PINGER":
				break;
		}
	}
	/**
	 * Waits at least about 765 ms (255 sleeps of 3 ms) and ignores interrupts. It then marks the
	 * key as missing, waits 50 ms more and shuts the program down from this thread.
	 */
	private class DataVerifier extends Thread
	{
		public void run()
		{
			for (int i = 0; i < 255; i++)
			{
				try
				{
					Thread.sleep(3);
				}
				catch (InterruptedException e)
				{
				}
			}
			keyMissing = true;
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
			}
			closeAndExit();
		}
	}
	/**
	 * Reached from window closing and from DataVerifier. Errors while closing the serial link are
	 * ignored so the exit always continues. The error dialog appears only after DataVerifier has
	 * set keyMissing.
	 */
	private void closeAndExit()
	{
		try
		{
			Serial.closeConnection();
		}
		catch (Exception e)
		{
		}
		if (keyMissing == true)
		{
			JOptionPane.showMessageDialog(null, new String(keyMissingMessage), "ERROR", JOptionPane.ERROR_MESSAGE);
		}
		dispose();
		System.exit(0);
	}
	/**
	 * Adds two items that open online help pages in the default browser. A failed open, such as a
	 * bad URI or missing desktop support, is silently ignored.
	 */
	private void createMenuHelp()
	{
		JMenuItem menuItemHelpEp3 = new JMenuItem(Loader.messageBundle.getString("loader.menu.help.online") + " EP3... ");
		menuItemHelpEp3.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuItemHelpEp3.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				try
				{
					URI uri = new URI("https://www.vendor-ebike.example/e-p3/");
					Desktop.getDesktop().browse(uri);
				}
				catch (Exception e)
				{
				}
			}
		});
		menuHelp.add(menuItemHelpEp3);
		JMenuItem menuItemHelpEp3Plus = new JMenuItem(Loader.messageBundle.getString("loader.menu.help.online") + " EP3+...");
		menuItemHelpEp3Plus.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuItemHelpEp3Plus.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				try
				{
					URI uri = new URI("https://www.vendor-ebike.example/e-p3-5/");
					Desktop.getDesktop().browse(uri);
				}
				catch (Exception e)
				{
				}
			}
		});
		menuHelp.add(menuItemHelpEp3Plus);
	}
}
