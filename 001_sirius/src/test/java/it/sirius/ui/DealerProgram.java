package it.sirius.ui;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import it.sirius.Loader;
import it.sirius.ProgramHarness;
import it.sirius.ui.panels.LoginPanel;
import it.sirius.ui.panels.interfaces.PanelInterface;

/**
 * Test helper: starts the dealer program as its main starts it, with user.home in a temporary
 * folder (the program keeps ~/Polini/pss.cfg there), and drives its login panel.
 */
final class DealerProgram {

	private DealerProgram() {
	}

	/** A temporary home folder, set as user.home before the program reads it. */
	static Path tempHome() throws Exception {
		// A new folder on each call, set before Loader.main runs, so no saved e-mail carries over
		// between tests.
		Path home = Files.createTempDirectory("dealer-home");
		System.setProperty("user.home", home.toString());
		return home;
	}

	static Path configFile(Path home) {
		return home.resolve("Polini").resolve("pss.cfg");
	}

	/** Runs Loader.main (exits trapped) and waits until MainForm's constructor has returned. */
	static MainForm start() throws Exception {
		// Set before main, so an exit made during start-up is caught as well.
		ProgramHarness.trapExit();
		Loader.main(new String[0]);
		// Polls every 50 ms for up to 20 seconds; returns null if the window never appears.
		long end = System.currentTimeMillis() + 20000;
		while (Loader.getMainForm() == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return Loader.getMainForm();
	}

	/** The panel now shown, or null. */
	static PanelInterface shownPanel(MainForm form) throws Exception {
		PanelInterface[] shown = new PanelInterface[1];
		// Components are read on the event thread; if several are visible, the last one found is
		// returned.
		SwingUtilities.invokeAndWait(() -> {
			for (Component c : form.getContentPane().getComponents()) {
				if (c instanceof PanelInterface && c.isVisible()) {
					shown[0] = (PanelInterface) c;
				}
			}
		});
		return shown[0];
	}

	static LoginPanel loginPanel(MainForm form) {
		for (Component c : form.getContentPane().getComponents()) {
			if (c instanceof LoginPanel) {
				return (LoginPanel) c;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
		// Depth-first: a match inside an earlier child wins over a later sibling.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && test.test((T) child)) {
				return (T) child;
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

	static JTextField emailField(LoginPanel panel) {
		// JPasswordField is itself a JTextField, so it has to be excluded here.
		return find(panel, JTextField.class, f -> !(f instanceof JPasswordField));
	}

	static JCheckBox saveEmailBox(LoginPanel panel) {
		// The first check box found in the panel.
		return find(panel, JCheckBox.class, b -> true);
	}

	/**
	 * Fills the login panel and presses its Login button; returns at once, since the button may
	 * open a modal dialog.
	 */
	static void login(MainForm form, String email, String password, boolean saveEmail) throws Exception {
		LoginPanel panel = loginPanel(form);
		// The button is found by its bundle text, so this label must match the one the panel
		// shows.
		String label = Loader.messageBundle.getString("panel.login.button.login");
		SwingUtilities.invokeAndWait(() -> {
			emailField(panel).setText(email);
			find(panel, JPasswordField.class, f -> true).setText(password);
			saveEmailBox(panel).setSelected(saveEmail);
		});
		AbstractButton login = find(panel, AbstractButton.class, b -> label.equals(b.getText()));
		// invokeLater rather than invokeAndWait, so a modal dialog opened by the click does not
		// block the test thread.
		SwingUtilities.invokeLater(login::doClick);
	}
}
