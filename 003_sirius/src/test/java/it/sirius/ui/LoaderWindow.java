package it.sirius.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import it.sirius.Loader;
import it.sirius.ProgramHarness;

/**
 * Test helper for the updater's window (LoaderForm): finds its buttons, menu items and grid cells
 * the way a user sees them, reads them on the event thread, and waits for states and dialogs.
 */
public final class LoaderWindow {
	/**
	 * Rows start at 1; cell(row, column) turns them into a grid index.
	 */
	public static final int DISPLAY = 1, MOTOR = 2, BLE_CORE = 3, BLE_APP = 4;
	public static final int LOCAL = 1, ONLINE = 2, STATUS = 3;

	public final JFrame frame;

	private LoaderWindow(JFrame frame) {
		this.frame = frame;
	}

	/** Starts the updater as its main does and waits for its window. */
	public static LoaderWindow start(String... args) throws Exception {
		// The exit trap is set before main runs, so an exit during startup is caught.
		ProgramHarness.trapExit();
		Loader.main(args);
		LoaderForm form = null;
		long end = System.currentTimeMillis() + 20000;
		// Polls every 50 ms for up to 20 s; the window is looked up on the event thread.
		while (form == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			form = onEdt(() -> window(LoaderForm.class));
		}
		if (form == null) {
			throw new AssertionError("no updater window");
		}
		return new LoaderWindow(form);
	}

	public static String text(String key) {
		return Loader.messageBundle.getString(key);
	}

	/**
	 * Runs the callable on the event thread and waits for its result. A checked or runtime
	 * exception from the callable is rethrown on the calling thread. On the event thread itself
	 * the callable is called directly, because invokeAndWait cannot be used there.
	 */
	public static <T> T onEdt(Callable<T> c) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) {
			return c.call();
		}
		AtomicReference<T> r = new AtomicReference<>();
		AtomicReference<Exception> e = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.set(c.call());
			} catch (Exception x) {
				e.set(x);
			}
		});
		if (e.get() != null) {
			throw e.get();
		}
		return r.get();
	}

	/** Waits until the condition, evaluated on the event thread, holds; false after the time. */
	public static boolean await(BooleanSupplier condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked at least once, even with 0 ms. The wait can overrun the limit
		// by up to one 100 ms poll.
		while (!onEdt(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(100);
		}
		return true;
	}

	/**
	 * The pane of the next dialog; fails if none shows within the time. It is returned a moment
	 * after it shows, as a user answers: a modal dialog shown from a worker thread and closed at once
	 * can leave that thread waiting for ever inside Dialog.show (AWT's secondary loop).
	 */
	static JOptionPane dialog(long millis) throws Exception {
		JOptionPane pane = ProgramHarness.awaitDialog(millis);
		if (pane == null) {
			// dove sono fermi i thread del programma
			StringBuilder sb = new StringBuilder("no dialog within " + millis + " ms");
			for (var t : Thread.getAllStackTraces().entrySet()) {
				if (t.getKey().getName().matches(".*(LoaderForm|AWT-EventQueue|SwingWorker).*")) {
					sb.append("\n").append(t.getKey().getName());
					for (StackTraceElement e : t.getValue()) {
						sb.append("\n\tat ").append(e);
					}
				}
			}
			throw new AssertionError(sb.toString());
		}
		Thread.sleep(500);
		return pane;
	}

	/** The pane of a showing dialog whose message contains text, or null after the time. */
	public static JOptionPane awaitMessage(String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				JOptionPane pane = pane(w);
				// String.valueOf lets messages that are not strings be matched too.
				if (pane != null && String.valueOf(pane.getMessage()).contains(text)) {
					return pane;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	/** The messages of the dialogs showing now (for failure messages). */
	public static String dialogs() {
		StringBuilder sb = new StringBuilder("dialogs:");
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				JOptionPane pane = pane(w);
				// A dialog without an option pane is listed by its title.
				sb.append(" [").append(pane == null ? ((JDialog) w).getTitle() : pane.getMessage()).append(']');
			}
		}
		return sb.toString();
	}

	private static JOptionPane pane(Window w) {
		// Only showing JDialogs are searched; the first JOptionPane found in the content pane is
		// returned.
		boolean shown = w instanceof JDialog && w.isShowing();
		return shown ? find(((JDialog) w).getContentPane(), JOptionPane.class, p -> true) : null;
	}

	/** Cell of the version grid: row DISPLAY..BLE_APP, column 0 (name), LOCAL, ONLINE, STATUS. */
	public JLabel cell(int row, int column) {
		// The grid is the first panel with a GridLayout and has 4 labels per row: name, LOCAL,
		// ONLINE, STATUS. For example, MOTOR ONLINE is 2*4+2 = 10.
		JPanel grid = find(frame.getContentPane(), JPanel.class, p -> p.getLayout() instanceof GridLayout);
		return (JLabel) grid.getComponent(row * 4 + column);
	}

	/**
	 * Checked exceptions are wrapped so the method can be used inside the BooleanSupplier lambdas
	 * given to await.
	 */
	public String cellText(int row, int column) {
		try {
			return onEdt(() -> cell(row, column).getText());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** True when the status cell of the row shows the given image (pass_32.png, download_32.png ...). */
	boolean statusIs(int row, String image) {
		// Toolkit.getImage caches images by URL, so the image the form loaded from the same
		// resource is this same object and == can compare them.
		Image expected = Toolkit.getDefaultToolkit().getImage(LoaderForm.class.getResource("/img/" + image));
		Object icon = cell(row, STATUS).getIcon();
		return icon instanceof ImageIcon && ((ImageIcon) icon).getImage() == expected;
	}

	/** The grid shows only the motor to update, the other rows up to date, and Update is enabled. */
	boolean onlyMotorToUpdate() {
		return statusIs(MOTOR, "download_32.png") && statusIs(DISPLAY, "pass_32.png") && statusIs(BLE_CORE, "pass_32.png")
				&& statusIs(BLE_APP, "pass_32.png") && button(text("loader.button_update")).isEnabled();
	}

	/** Label whose text is exactly the given one (e.g. the serial port label). */
	JLabel label(String text) {
		return find(frame.getContentPane(), JLabel.class, l -> text.equals(l.getText()));
	}

	public AbstractButton button(String text) {
		return find(frame.getContentPane(), AbstractButton.class, b -> text.equals(b.getText()));
	}

	public JMenuItem menuItem(String text) {
		JMenuBar bar = frame.getJMenuBar();
		for (int m = 0; m < bar.getMenuCount(); m++) {
			for (Component c : bar.getMenu(m).getMenuComponents()) {
				// Only the direct items of each top-level menu are searched.
				if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
					return (JMenuItem) c;
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	/** Presses a button or menu item as the user does, without waiting for what it starts. */
	public static void click(AbstractButton b) {
		// invokeLater returns at once, so a modal dialog opened by the click does not block the
		// test thread.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** The showing window of the given class, or null. */
	public static <W extends Window> W window(Class<W> type) {
		for (Window w : Window.getWindows()) {
			if (type.isInstance(w) && w.isShowing()) {
				return type.cast(w);
			}
		}
		return null;
	}

	/**
	 * Depth-first, in component order; returns the first match, or null when nothing matches.
	 */
	public static <T extends Component> T find(Container c, Class<T> type, java.util.function.Predicate<T> test) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T t = find((Container) child, type, test);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
