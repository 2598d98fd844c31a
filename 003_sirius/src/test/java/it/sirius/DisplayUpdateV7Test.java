package it.sirius;

import static it.sirius.ui.LoaderWindow.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.ui.LoaderWindow;
import stubs.server.VendorServer;

/**
 * Upload on a type 2 display running 5.xx with a 4.xx motor: the updater takes displayV7 and its
 * changelog, and sends the data packets in 248-byte frames.
 */
class DisplayUpdateV7Test {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void uploadUsesV7AndWideFrames() throws Exception {
		VendorServer server = StandIns.server();
		// Motor 4.65.02, display type 2 and display 5.04.00, one version behind the 5.05.00
		// offered online, so the display is the part that needs updating.
		try (StandIns.Device bike = StandIns.device("FWVer=EP3-4.65.02", "PoliniDisplay=2", "displayFw=5.04.00")) {
			LoaderWindow w = LoaderWindow.start("--port", bike.port);
			AbstractButton upload = w.button(text("loader.button_update"));
			// The button alone is not enough: the ONLINE display cell must also read 5.05.00, the
			// V7 version, before the click.
			assertTrue(await(() -> upload.isEnabled()
					&& w.cellText(DISPLAY, ONLINE).equals("5.05.00"), 30000), "display update offered");

			click(upload);
			assertTrue(await(() -> DisplayUpdateTest.changeLogShown("Display V7 firmware 5.05.00"), 30000), "changelog");
			JOptionPane done = awaitMessage(Loader.getMsgUpdateSuccess(), 60000);
			assertNotNull(done, dialogs());
			ProgramHarness.answer(done, JOptionPane.OK_OPTION);

			assertEquals("5.05.00", bike.get("displayFw"));
			// The bytes the device received must equal displayV7.bin from the served copy, not
			// another display image.
			assertArrayEquals(Files.readAllBytes(StandIns.serverData.resolve("bin/PssDealer/DisplayCD/displayV7.bin")),
					Files.readAllBytes(bike.dataFile.resolveSibling("bike.display.bin")));
			String log = Files.readString(bike.dataFile.resolveSibling("bike.device.log"));
			assertTrue(log.contains("display data in frames of 248 bytes"), log);
		} finally {
			server.stop();
		}
	}
}
