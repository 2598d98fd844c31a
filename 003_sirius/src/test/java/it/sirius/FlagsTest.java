package it.sirius;

import static it.sirius.ui.LoaderWindow.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.ui.LoaderWindow;
import stubs.server.VendorServer;

/**
 * -nodisplay and -nomotor with display and motor both outdated: both rows are hidden and Upload
 * leaves the display and the motor as they were.
 */
class FlagsTest {

	/**
	 * Removes whatever security manager the test left, after each test.
	 */
	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void noDisplayNoMotorSkipBoth() throws Exception {
		// The server starts before the window so that its URL properties are already set.
		VendorServer server = StandIns.server();
		try (StandIns.Device bike = StandIns.device("btFwVer=1.03.00")) {
			LoaderWindow w = LoaderWindow.start("-nodisplay", "-nomotor", "--port", bike.port);
			AbstractButton upload = w.button(text("loader.button_update"));
			JLabel display = w.cell(DISPLAY, 0);
			JLabel motor = w.cell(MOTOR, 0);
			// Upload being enabled and the display's online cell reading 2.05.00 together show
			// that both the bike and the server were read.
			assertTrue(await(() -> upload.isEnabled()
					&& w.cellText(DISPLAY, ONLINE).equals("2.05.00"), 30000), "bike detected");
			assertFalse(onEdt(display::isVisible), "display row hidden");
			assertFalse(onEdt(motor::isVisible), "motor row hidden");

			click(upload);
			JOptionPane done = awaitMessage(Loader.getMsgUpdateSuccess(), 30000);
			assertNotNull(done, dialogs());
			ProgramHarness.answer(done, JOptionPane.OK_OPTION);

			// These are the local versions the unchanged bike.properties gives, the same ones the
			// grid shows in the find-bike test.
			assertEquals("2.04.00", bike.get("displayFw"));
			assertEquals("EP3-4.60.00", bike.get("FWVer"));
			// The full write log is the failure message, so a failing run shows every variable
			// that was written.
			assertFalse(bike.writes().contains("enableDisplayCloudDrive"), bike.writes());
		} finally {
			server.stop();
		}
	}
}
