package it.sirius.ui.panels;

import java.awt.Component;
import java.awt.Container;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import it.sirius.Loader;
import it.sirius.ProgramHarness;
import it.sirius.StandIns;
import it.sirius.process.PoliniUpdaterLauncher;
import it.sirius.ui.panels.interfaces.PanelInterface;
import stubs.server.VendorServer;

/**
 * Test helper: the dealer program started in the test's JVM as its main starts it (home folder in
 * a temporary folder, vendor server stand-in started first), its panels found and its buttons
 * pressed as a user would. The updater it launches is a one-class jar that exits with the code in
 * sirius.test.exit (passed on as every sirius.* property) when launched with DEALER_LAUNCH, 3
 * otherwise: the real updater is tested in 003.
 */
final class DealerSession {

	/** A dealer record that is not expired: only a test gives it to the server (setDealer). */
	static final String VALID_DEALER = "{\"Client code\": \"D00042\", \"Business name\": \"Example Cycles Service\","
			+ " \"Address\": \"Via Esempio 1\", \"Phone\": \"+39 06 0000000\", \"Referent\": \"Mario Rossi\","
			+ " \"Expiration date\": \"2099-12-31 23:59:59\"}";

	static final String EXIT_PROPERTY = "sirius.test.exit";

	static VendorServer server;
	static Path home;

	/** Stands in for the updater's main: only JDK classes, copied alone into the jar. */
	public static class Updater {
		public static void main(String[] args) {
			// With DEALER_LAUNCH the property must be set, since parseInt of a missing property
			// throws instead of exiting with a code.
			System.exit(args.length > 0 && args[0].equals("DEALER_LAUNCH") ? Integer.parseInt(System.getProperty(EXIT_PROPERTY)) : 3);
		}
	}

	private DealerSession() {
	}

	/** Starts the server and the program, up to its Login panel. */
	static void start() throws Exception {
		// The home folder must exist before updaterJar(), which writes into it, and user.home must
		// be set before Loader.main so the program's folder lands under it.
		home = Files.createTempDirectory("dealer-home");
		System.setProperty("user.home", home.toString());
		// The server is started before the program, as the class comment requires.
		server = StandIns.server();
		System.setProperty(PoliniUpdaterLauncher.UPDATER_JAR_PROPERTY, updaterJar().toString());
		// Paired with releaseExit in stop().
		ProgramHarness.trapExit();
		Loader.main(new String[0]);
		awaitPanel("PANEL_LOGIN");
	}

	static void stop() {
		ProgramHarness.releaseExit();
		// Clears the dealer record so the next session starts without it.
		VendorServer.setDealer(null);
		// Null when start() failed before the server was created.
		if (server != null) {
			server.stop();
		}
	}

	private static Path updaterJar() throws Exception {
		// For example "it/sirius/ui/panels/DealerSession$Updater.class".
		String entry = Updater.class.getName().replace('.', '/') + ".class";
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Updater.class.getName());
		Path jar = home.resolve("updater.jar");
		try (OutputStream out = Files.newOutputStream(jar);
				JarOutputStream jos = new JarOutputStream(out, mf);
				InputStream in = Updater.class.getResourceAsStream("/" + entry)) {
			jos.putNextEntry(new JarEntry(entry));
			in.transferTo(jos);
			jos.closeEntry();
		}
		return jar;
	}

	/** Logs in as the stand-in's dealer from the Login panel. */
	static void login() throws Exception {
		login("dealer@example.com", "dealer-pass");
	}

	static void login(String email, String password) throws Exception {
		PanelInterface login = awaitPanel("PANEL_LOGIN");
		SwingUtilities.invokeAndWait(() -> {
			// JPasswordField is a JTextField too, so it is excluded to reach the email field.
			find(login, JTextField.class, f -> !(f instanceof JPasswordField)).setText(email);
			find(login, JPasswordField.class, f -> true).setText(password);
		});
		// The click runs later, so login returns before the login work is done.
		click(button(login, "panel.login.button.login"));
	}

	/** Logs in with a valid dealer record, connects to the device and takes Next: the Manager panel. */
	static PanelInterface toManager() throws Exception {
		VendorServer.setDealer(VALID_DEALER);
		login();
		return connect();
	}

	/** From the Connect panel, connects to the device and takes the updater's Next. */
	static PanelInterface connect() throws Exception {
		PanelInterface connect = awaitPanel("PANEL_CONNECT");
		System.setProperty(EXIT_PROPERTY, "2000");
		click(button(connect, "panel.connect.button.connect"));
		PanelInterface manager = awaitPanel("PANEL_MANAGER");
		// Lets the Connect button's work finish before the panel is handed back.
		idle();
		return manager;
	}

	/** The panel of the window shown with that code, waited for (20 s). */
	static PanelInterface awaitPanel(String code) throws Exception {
		// The deadline is 20 s, polled every 50 ms.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			if (Loader.getMainForm() != null) {
				for (Component c : Loader.getMainForm().getContentPane().getComponents()) {
					// Only a visible panel counts, so a panel that is present but hidden is not
					// returned.
					if (c instanceof PanelInterface && c.isVisible() && ((PanelInterface) c).code.equals(code)) {
						return (PanelInterface) c;
					}
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("panel " + code + " not shown");
	}

	/** Waits until the event thread has finished what it was doing (e.g. a button's work). */
	static void idle() throws Exception {
		// An empty task: it returns only after every event queued before it has run.
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	/** Presses the button later on the event thread (its work may show modal dialogs). */
	static void click(AbstractButton b) {
		// invokeAndWait would block the test until a modal dialog is closed, so the click is
		// queued instead.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** The button of the panel whose text is the bundle's text for key. */
	static JButton button(Container c, String key) {
		String text = Loader.messageBundle.getString(key);
		// Matches by the text shown, so it depends on the bundle's language. Returns null when no
		// button has that text.
		return find(c, JButton.class, b -> text.equals(b.getText()));
	}

	/**
	 * Depth-first search that returns the first match in component order, or null when there is
	 * none.
	 */
	static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The message of the next dialog (waited for 30 s), closed with OK; then the event thread is idle. */
	static String dialogMessage() throws Exception {
		JOptionPane pane = ProgramHarness.awaitDialog(30000);
		// Null when no dialog appears within 30 s.
		if (pane == null) {
			throw new AssertionError("no dialog");
		}
		String message = String.valueOf(pane.getMessage());
		ProgramHarness.answer(pane, JOptionPane.OK_OPTION);
		idle();
		return message;
	}
}
