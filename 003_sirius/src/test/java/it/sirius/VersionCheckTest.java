/*
 * Starts the server and replaces the served Updater/Updater.txt with 6.20.00, then starts the
 * updater on a default bike. It expects a message made of the localized new-version text, a space
 * and that version, and answers it with OK.
 */
package it.sirius;

import static it.sirius.ui.LoaderWindow.*;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.ui.LoaderWindow;
import stubs.server.VendorServer;

/** A newer Updater/Updater.txt on the server: the updater tells the user at start. */
class VersionCheckTest {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void newerVersionIsAnnounced() throws Exception {
		VendorServer server = StandIns.server();
		// The file is changed in the served copy after the server starts and before the updater
		// starts.
		Files.writeString(StandIns.serverData.resolve("bin/Updater/Updater.txt"), "6.20.00\n");
		try (StandIns.Device bike = StandIns.device()) {
			LoaderWindow.start("--port", bike.port);
			JOptionPane pane = awaitMessage(text("loader.update.new_version") + " 6.20.00", 30000);
			assertNotNull(pane, dialogs());
			ProgramHarness.answer(pane, JOptionPane.OK_OPTION);
		} finally {
			// The server is stopped even when no message appears.
			server.stop();
		}
	}
}
