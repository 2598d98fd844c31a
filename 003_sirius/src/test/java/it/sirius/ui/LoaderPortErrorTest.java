/*
 * Calls the updater's main with a --port no device answers. It expects an ERROR_MESSAGE dialog
 * and, after OK, exit status 1 as reported by ProgramHarness.awaitExit.
 */
package it.sirius.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.Loader;
import it.sirius.ProgramHarness;

/** --port naming a port that does not answer: the updater shows its error and exits with 1. */
class LoaderPortErrorTest {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void unansweredPortExitsWithOne() throws Exception {
		// Set before main runs so that awaitExit can report the status of the exit main triggers.
		ProgramHarness.trapExit();
		Loader.main(new String[] { "--port", "/dev/ttyUSB97" });

		JOptionPane pane = ProgramHarness.awaitDialog(30000);
		assertNotNull(pane, "error dialog");
		assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType());
		ProgramHarness.answer(pane, JOptionPane.OK_OPTION);

		assertEquals(1, ProgramHarness.awaitExit(20000));
	}
}
