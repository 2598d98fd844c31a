package it.sirius;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.ui.ChangeLogForm;
import it.sirius.ui.LoaderForm;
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
		try (StandIns.Device bike = StandIns.device("FWVer=EP3-4.65.02", "btFwVer=1.03.00")) {
			ProgramHarness.trapExit();
			Loader.main(new String[] { "--port", bike.port });
			LoaderForm form = UpdaterProbe.form();
			JButton upload = UpdaterProbe.field(form, "btnUpload");
			assertTrue(UpdaterProbe.waitFor(() -> upload.isEnabled()
					&& UpdaterProbe.text(form, "lblDisplayOnline").equals("2.05.00"), 30000), "display update offered");
			assertEquals("2.04.00", UpdaterProbe.text(form, "lblDisplayLocal"));

			UpdaterProbe.click(upload);
			assertTrue(UpdaterProbe.waitFor(() -> changeLogShown("Display V2 firmware 2.05.00"), 30000), "changelog");

			JOptionPane done = UpdaterProbe.awaitMessage(Loader.getMsgUpdateSuccess(), 60000);
			assertNotNull(done, UpdaterProbe.dialogs());
			ProgramHarness.answer(done, JOptionPane.OK_OPTION);

			assertEquals("2.05.00", bike.get("displayFw"));
			assertArrayEquals(Files.readAllBytes(StandIns.serverData.resolve("bin/PssDealer/DisplayCD/displayV2.bin")),
					Files.readAllBytes(bike.dataFile.resolveSibling("bike.display.bin")));
			assertTrue(bike.writes().contains("enableDisplayCloudDrive=1"), bike.writes());
			assertEquals("2.05.00", UpdaterProbe.text(form, "lblDisplayLocal"));
		} finally {
			server.stop();
		}
	}

	static boolean changeLogShown(String text) {
		for (Frame f : Frame.getFrames()) {
			if (f instanceof ChangeLogForm && f.isShowing()) {
				JTextArea area = UpdaterProbe.find(f, JTextArea.class);
				return area != null && area.getText().contains(text);
			}
		}
		return false;
	}
}
