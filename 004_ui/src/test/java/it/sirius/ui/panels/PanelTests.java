package it.sirius.ui.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import it.sirius.Loader;
import it.sirius.ProgramHarness;
import it.sirius.StandIns;
import it.sirius.console.Serial;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jssc.SerialPort;

/**
 * Helpers of the panel tests: plug the drive unit stand-in in, and play the user (actions on the
 * event thread, the dialogs and the file chooser they open).
 */
final class PanelTests {

	private PanelTests() {
	}

	/** Opens the program's serial line on the unit, as ConnectPanel leaves it; close() closes it. */
	static AutoCloseable plug(StandIns.Device unit) throws Exception {
		Serial.openConnection(unit.port, SerialPort.BAUDRATE_115200);
		// close() ignores the unit and closes the program's single serial connection.
		return Serial::closeConnection;
	}

	/** Starts action on the event thread; the latch opens when it has returned. */
	static CountDownLatch start(Runnable action) {
		CountDownLatch done = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			try {
				// The finally block opens the latch even when the action throws. The exception
				// then goes to the event thread's handler, not to the test.
				action.run();
			} finally {
				done.countDown();
			}
		});
		return done;
	}

	static void await(CountDownLatch done) throws InterruptedException {
		// A modal dialog opened by the action keeps it from returning, so the test must answer the
		// dialog with expect() before calling await().
		if (!done.await(20, TimeUnit.SECONDS))
			throw new AssertionError("the action did not end (a dialog left open?)");
	}

	/** Waits for the next message or question, checks its text and presses option. */
	static void expect(String message, int option) throws Exception {
		// The wait is at most 20000 ms, the same as await().
		JOptionPane pane = ProgramHarness.awaitDialog(20000);
		assertNotNull(pane, "no dialog shown, expected: " + message);
		assertEquals(message, String.valueOf(pane.getMessage()));
		ProgramHarness.answer(pane, option);
	}

	/** Chooses file in the file chooser that shows. */
	static void choose(File file) throws Exception {
		// This polls 400 times every 50 ms, so it gives up after about 20 s.
		for (int i = 0; i < 400; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					for (JFileChooser fc : find((JDialog) w, JFileChooser.class)) {
						// The selection is made on the event thread; only the first chooser found
						// is used.
						SwingUtilities.invokeAndWait(() -> {
							fc.setSelectedFile(file);
							fc.approveSelection();
						});
						return;
					}
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no file chooser shown");
	}

	/** The button of c labelled with the bundle text of key. */
	static JButton button(Container c, String key) {
		for (JButton b : find(c, JButton.class))
			if (b.getText().equals(Loader.messageBundle.getString(key)))
				return b;
		throw new AssertionError("no button " + key);
	}

	/** Components of a type inside c, in the order they were added. */
	static <T> List<T> find(Container c, Class<T> type) {
		// Parents come before their children (depth-first), and tests index into this order.
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}
}
