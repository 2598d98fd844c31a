/*
 * Starts the program against a server that is already stopped, then expects the welcome warning
 * and, once it is answered, exit code 0.
 */
package it.sirius.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.Loader;
import it.sirius.ProgramHarness;
import it.sirius.StandIns;

/**
 * With the vendor server stopped, the welcome check fails: the program shows its warning and
 * exits.
 */
class DealerServerStoppedTest {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void warnsAndExits() throws Exception {
		DealerProgram.tempHome();
		// The server is created and stopped at once, so the welcome check reaches nothing.
		StandIns.server().stop();
		// Exit is trapped before main runs, so the program's exit is caught and awaitExit can read
		// its code.
		ProgramHarness.trapExit();
		Loader.main(new String[0]);

		JOptionPane pane = ProgramHarness.awaitDialog(20000);
		assertNotNull(pane, "warning");
		assertEquals(Loader.messageBundle.getString("send.welcome.error"), pane.getMessage());
		assertEquals(JOptionPane.WARNING_MESSAGE, pane.getMessageType());
		ProgramHarness.answer(pane, JOptionPane.OK_OPTION);
		assertEquals(0, ProgramHarness.awaitExit(20000));
	}
}
