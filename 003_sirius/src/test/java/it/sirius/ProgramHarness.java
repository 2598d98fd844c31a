package it.sirius;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.security.Permission;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: runs a program in the test's JVM (each test class gets its own JVM), turns its
 * System.exit into a recorded exit code, and finds and answers the dialogs it shows.
 */
@SuppressWarnings("removal")
public final class ProgramHarness {

	/**
	 * Volatile because it is written by the thread that calls System.exit and read by the polling
	 * test thread. It is never cleared, so it keeps the last exit recorded in this JVM.
	 */
	private static volatile Integer exitCode;

	private ProgramHarness() {
	}

	public static void trapExit() {
		// Any other permission is allowed; only exit is intercepted. On recent JDKs this call
		// needs the JVM started with java.security.manager=allow.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exitCode = status;
				// Throwing makes System.exit end abruptly in the calling thread while the JVM
				// keeps running.
				throw new SecurityException("exit " + status);
			}
		});
	}

	/** Lets System.exit end the JVM again (the test runner's own exit). */
	public static void releaseExit() {
		System.setSecurityManager(null);
	}

	/** The code the program exited with, or null when it did not exit within the time. */
	public static Integer awaitExit(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// Polls every 50 ms and returns as soon as an exit is recorded.
		while (exitCode == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return exitCode;
	}

	public static JFrame awaitFrame(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			for (Frame f : Frame.getFrames()) {
				// Returns the first showing JFrame, in the order Frame.getFrames gives.
				if (f instanceof JFrame && f.isShowing()) {
					return (JFrame) f;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** The option pane of the first dialog that shows within the time, or null. */
	public static JOptionPane awaitDialog(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					// Only dialogs that contain a JOptionPane count; other dialogs are skipped.
					JOptionPane pane = find(((JDialog) w).getContentPane());
					if (pane != null) {
						return pane;
					}
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	/**
	 * Closes the dialog of the pane as if the user had pressed the given option; waits a little
	 * first, so that a dialog shown from a worker thread has finished opening.
	 */
	public static void answer(JOptionPane pane, Object value) throws Exception {
		Thread.sleep(500);
		// Setting the value on the event thread closes the option pane's dialog. The wait after it
		// gives up after 5 s without failing.
		SwingUtilities.invokeAndWait(() -> pane.setValue(value));
		long end = System.currentTimeMillis() + 5000;
		while (pane.isShowing() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	/**
	 * Depth-first search that returns the first pane found, or null.
	 */
	private static JOptionPane find(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JOptionPane) {
				return (JOptionPane) child;
			}
			if (child instanceof Container) {
				JOptionPane p = find((Container) child);
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}
}
