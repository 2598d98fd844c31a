package it.sirius.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.Loader;
import it.sirius.ProgramHarness;

/**
 * The updater started as its main starts it, with no bike on any port: the window opens with its
 * version, the scan reports that no bike was found, and closing the window exits with 0.
 */
class LoaderStartTest {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void startsScansAndExitsOnClose() throws Exception {
		ProgramHarness.trapExit();
		Loader.main(new String[0]);

		JFrame frame = ProgramHarness.awaitFrame(20000);
		assertNotNull(frame, "window");
		// The window title carries the updater's version.
		assertTrue(frame.getTitle().contains("6.19.00"), frame.getTitle());

		JOptionPane pane = ProgramHarness.awaitDialog(60000);
		assertNotNull(pane, "scan result");
		String message = String.valueOf(pane.getMessage());
		// Either message is accepted, because the test does not control which ports the host has.
		assertTrue(message.equals(Loader.messageBundle.getString("loader.no_ebike"))
				|| message.equals(Loader.messageBundle.getString("loader.no_serial")), message);
		ProgramHarness.answer(pane, JOptionPane.OK_OPTION);

		// WINDOW_CLOSING is sent on the event thread, the same way the close button sends it; the
		// program must then exit with 0.
		SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		assertEquals(0, ProgramHarness.awaitExit(20000));
	}
}
