package it.sirius;

import static it.sirius.ui.LoaderWindow.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.ui.LoaderWindow;
import stubs.server.VendorServer;

/**
 * Display update whose image is missing on the server: the updater reports that the display
 * firmware was not found and the update as failed; the display keeps its version.
 */
class DisplayImageMissingTest {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void missingImageIsReported() throws Exception {
		VendorServer server = StandIns.server();
		// Removed before the device starts. The online version still shows, but the image cannot
		// be fetched.
		Files.delete(StandIns.serverData.resolve("bin/PssDealer/DisplayCD/displayV2.bin"));
		try (StandIns.Device bike = StandIns.device("FWVer=EP3-4.65.02", "btFwVer=1.03.00")) {
			LoaderWindow w = LoaderWindow.start("--port", bike.port);
			AbstractButton upload = w.button(text("loader.button_update"));
			assertTrue(await(() -> upload.isEnabled()
					&& w.cellText(DISPLAY, ONLINE).equals("2.05.00"), 30000), "display update offered");

			click(upload);
			JOptionPane failed = awaitMessage(Loader.getMsgUpdateFailed(), 60000);
			assertNotNull(failed, dialogs());
			JLabel message = (JLabel) w.frame.getContentPane().getComponent(0); // lblMessage, la prima della finestra
			// The label text is read through onEdt, on the event thread.
			assertEquals(text("loader.display.no_firmware"), onEdt(message::getText));
			ProgramHarness.answer(failed, JOptionPane.OK_OPTION);
			assertEquals("2.04.00", bike.get("displayFw"));
		} finally {
			server.stop();
		}
	}
}
