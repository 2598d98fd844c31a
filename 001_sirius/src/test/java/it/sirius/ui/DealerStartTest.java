package it.sirius.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.Loader;
import it.sirius.ProgramHarness;
import it.sirius.StandIns;
import it.sirius.ui.panels.LoginPanel;
import stubs.server.VendorServer;

/**
 * The dealer program started as its main starts it, against the vendor server: the window shows
 * its version and the Login panel with the e-mail saved at the last start, the welcome check
 * passes, the version check reads PssDealer/PssDealer.txt (here newer, so it tells the user), and
 * closing the window exits with 0.
 */
class DealerStartTest {

	private VendorServer server;

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
		server.stop();
	}

	@Test
	void startsOnLoginPanel() throws Exception {
		Path home = DealerProgram.tempHome();
		Files.createDirectories(DealerProgram.configFile(home).getParent());
		// The saved e-mail the Login panel must fill in, with "save email" ticked.
		Files.writeString(DealerProgram.configFile(home), "dealer@example.com");
		server = StandIns.server();
		// Newer than the 2.99.29 in the window title, so the program shows the new-version
		// message.
		Files.writeString(StandIns.serverData.resolve("bin/PssDealer/PssDealer.txt"), "2.99.30");

		MainForm form = DealerProgram.start();
		assertNotNull(form, "window");
		assertTrue(form.getTitle().contains("2.99.29"), form.getTitle());
		LoginPanel login = DealerProgram.loginPanel(form);
		assertEquals(login, DealerProgram.shownPanel(form));
		assertEquals("dealer@example.com", DealerProgram.emailField(login).getText());
		assertTrue(DealerProgram.saveEmailBox(login).isSelected());

		JOptionPane pane = ProgramHarness.awaitDialog(20000);
		assertNotNull(pane, "new version message");
		assertEquals(Loader.messageBundle.getString("loader.update.new_version") + " 2.99.30", pane.getMessage());
		ProgramHarness.answer(pane, JOptionPane.OK_OPTION);
		// A zero wait: no exit so far, so the welcome check did not end the program.
		assertNull(ProgramHarness.awaitExit(0), "welcome check passed");

		// Sent on the event thread, as a user's close of the window would be.
		SwingUtilities.invokeLater(() -> form.dispatchEvent(new WindowEvent(form, WindowEvent.WINDOW_CLOSING)));
		assertEquals(0, ProgramHarness.awaitExit(20000));
	}
}
