package it.sirius;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.ui.LoaderForm;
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
		Files.delete(StandIns.serverData.resolve("bin/PssDealer/DisplayCD/displayV2.bin"));
		try (StandIns.Device bike = StandIns.device("FWVer=EP3-4.65.02", "btFwVer=1.03.00")) {
			ProgramHarness.trapExit();
			Loader.main(new String[] { "--port", bike.port });
			LoaderForm form = UpdaterProbe.form();
			JButton upload = UpdaterProbe.field(form, "btnUpload");
			assertTrue(UpdaterProbe.waitFor(() -> upload.isEnabled()
					&& UpdaterProbe.text(form, "lblDisplayOnline").equals("2.05.00"), 30000), "display update offered");

			UpdaterProbe.click(upload);
			JOptionPane failed = UpdaterProbe.awaitMessage(Loader.getMsgUpdateFailed(), 60000);
			assertNotNull(failed, UpdaterProbe.dialogs());
			assertEquals(Loader.messageBundle.getString("loader.display.no_firmware"), UpdaterProbe.text(form, "lblMessage"));
			ProgramHarness.answer(failed, JOptionPane.OK_OPTION);
			assertEquals("2.04.00", bike.get("displayFw"));
		} finally {
			server.stop();
		}
	}
}
