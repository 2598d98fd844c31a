package it.sirius;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.ui.LoaderForm;
import stubs.server.VendorServer;

/**
 * -nodisplay and -nomotor with display and motor both outdated: both rows are hidden and Upload
 * leaves the display and the motor as they were.
 */
class FlagsTest {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void noDisplayNoMotorSkipBoth() throws Exception {
		VendorServer server = StandIns.server();
		try (StandIns.Device bike = StandIns.device("btFwVer=1.03.00")) {
			ProgramHarness.trapExit();
			Loader.main(new String[] { "-nodisplay", "-nomotor", "--port", bike.port });
			LoaderForm form = UpdaterProbe.form();
			JButton upload = UpdaterProbe.field(form, "btnUpload");
			JLabel display = UpdaterProbe.field(form, "lblDisplay");
			JLabel motor = UpdaterProbe.field(form, "lblMotor");
			assertTrue(UpdaterProbe.waitFor(() -> upload.isEnabled()
					&& UpdaterProbe.text(form, "lblDisplayOnline").equals("2.05.00"), 30000), "bike detected");
			assertFalse(UpdaterProbe.onEdt(display::isVisible), "display row hidden");
			assertFalse(UpdaterProbe.onEdt(motor::isVisible), "motor row hidden");

			UpdaterProbe.click(upload);
			JOptionPane done = UpdaterProbe.awaitMessage(Loader.getMsgUpdateSuccess(), 30000);
			assertNotNull(done, UpdaterProbe.dialogs());
			ProgramHarness.answer(done, JOptionPane.OK_OPTION);

			assertEquals("2.04.00", bike.get("displayFw"));
			assertEquals("EP3-4.60.00", bike.get("FWVer"));
			assertFalse(bike.writes().contains("enableDisplayCloudDrive"), bike.writes());
		} finally {
			server.stop();
		}
	}
}
