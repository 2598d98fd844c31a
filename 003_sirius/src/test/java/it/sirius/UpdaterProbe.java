package it.sirius;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import it.sirius.ui.LoaderForm;

/**
 * Test helper for the updater's jobs: reads the controls of the running LoaderForm (its private
 * fields), presses them as the user would, and waits for its dialogs by their message.
 */
public final class UpdaterProbe {

	private UpdaterProbe() {
	}

	/** The updater's window, once it shows. */
	public static LoaderForm form() throws InterruptedException {
		JFrame f = ProgramHarness.awaitFrame(20000);
		if (!(f instanceof LoaderForm)) {
			throw new AssertionError("updater window not shown: " + f);
		}
		return (LoaderForm) f;
	}

	/** A private field of the form (a label, button or menu item). */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object form, String name) {
		try {
			Field f = LoaderForm.class.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(form);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The text of a label of the form, read on the event thread. */
	public static String text(Object form, String label) {
		JLabel l = field(form, label);
		return onEdt(l::getText);
	}

	public static <T> T onEdt(Supplier<T> s) {
		if (SwingUtilities.isEventDispatchThread()) {
			return s.get();
		}
		AtomicReference<T> r = new AtomicReference<>();
		try {
			SwingUtilities.invokeAndWait(() -> r.set(s.get()));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return r.get();
	}

	/** Presses a button or menu item (later on the event thread: it may open a modal dialog). */
	public static void click(AbstractButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (onEdt(condition::getAsBoolean)) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/** The option pane of a showing dialog whose message contains text, or null after the time. */
	public static JOptionPane awaitMessage(String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					JOptionPane pane = pane((JDialog) w);
					if (pane != null && String.valueOf(pane.getMessage()).contains(text)) {
						return pane;
					}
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
				JOptionPane pane = pane((JDialog) w);
				sb.append(" [").append(pane == null ? ((JDialog) w).getTitle() : String.valueOf(pane.getMessage())).append(']');
			}
		}
		return sb.toString();
	}

	/** The first showing window of the type, or null after 10 s. */
	public static <T extends Window> T awaitWindow(Class<T> type) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					return type.cast(w);
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** The first component of the type inside c (depth first), or null. */
	public static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T t = find((Container) child, type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** The button with the text inside c, or null. */
	public static JButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && text.equals(((JButton) child).getText())) {
				return (JButton) child;
			}
			if (child instanceof Container) {
				JButton b = button((Container) child, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	private static JOptionPane pane(JDialog d) {
		return d.getContentPane().getComponentCount() > 0 && d.getContentPane().getComponent(0) instanceof JOptionPane
				? (JOptionPane) d.getContentPane().getComponent(0)
				: null;
	}
}
