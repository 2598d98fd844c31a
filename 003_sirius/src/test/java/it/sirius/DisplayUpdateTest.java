package it.sirius;

import static it.sirius.ui.LoaderWindow.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.ui.ChangeLogForm;
import it.sirius.ui.LoaderWindow;
import stubs.server.VendorServer;

/**
 * Upload with a newer display version on the server (motor and BLE current): the display image is
 * sent in 32-byte frames, the changelog shows, the device runs the new version and the grid shows
 * it.
 */
class DisplayUpdateTest {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void uploadUpdatesTheDisplay() throws Exception {
		VendorServer server = StandIns.server();
		// btFwVer=1.03.00 keeps BLE current, so the display is the update under test.
		try (StandIns.Device bike = StandIns.device("FWVer=EP3-4.65.02", "btFwVer=1.03.00")) {
			LoaderWindow w = LoaderWindow.start("--port", bike.port);
			AbstractButton upload = w.button(text("loader.button_update"));
			assertTrue(await(() -> upload.isEnabled()
					&& w.cellText(DISPLAY, ONLINE).equals("2.05.00"), 30000), "display update offered");
			assertEquals("2.04.00", w.cellText(DISPLAY, LOCAL));

			click(upload);
			// The changelog is awaited before the success message.
			assertTrue(await(() -> changeLogShown("Display V2 firmware 2.05.00"), 30000), "changelog");

			JOptionPane done = awaitMessage(Loader.getMsgUpdateSuccess(), 60000);
			assertNotNull(done, dialogs());
			ProgramHarness.answer(done, JOptionPane.OK_OPTION);

			assertEquals("2.05.00", bike.get("displayFw"));
			assertArrayEquals(Files.readAllBytes(StandIns.serverData.resolve("bin/PssDealer/DisplayCD/displayV2.bin")),
					Files.readAllBytes(bike.dataFile.resolveSibling("bike.display.bin")));
			// The update must also write enableDisplayCloudDrive=1 to the device.
			assertTrue(bike.writes().contains("enableDisplayCloudDrive=1"), bike.writes());
			// The grid's local column must show the new version after the update.
			assertEquals("2.05.00", w.cellText(DISPLAY, LOCAL));
		} finally {
			server.stop();
		}
	}

	static boolean changeLogShown(String text) {
		ChangeLogForm f = window(ChangeLogForm.class);
		// A null form or a missing text area means not shown yet, and await keeps polling.
		JTextArea area = f == null ? null : find(f, JTextArea.class, a -> true);
		return area != null && area.getText().contains(text);
	}
}
