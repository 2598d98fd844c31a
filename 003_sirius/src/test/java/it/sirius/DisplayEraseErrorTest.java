package it.sirius;

import static it.sirius.ui.LoaderWindow.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.ui.LoaderWindow;
import stubs.server.VendorServer;

/**
 * Display update where the display gives the page count and then no erased page: the update ends as
 * failed and the display keeps its version.
 */
class DisplayEraseErrorTest {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void silenceAfterThePageCountIsAnEraseError() throws Exception {
		VendorServer server = StandIns.server();
		// stub.displayErased=0 makes the device report no erased page after the page count.
		// btFwVer=1.03.00 keeps BLE current.
		try (StandIns.Device bike = StandIns.device("FWVer=EP3-4.65.02", "btFwVer=1.03.00", "stub.displayErased=0")) {
			LoaderWindow w = LoaderWindow.start("--port", bike.port);
			AbstractButton upload = w.button(text("loader.button_update"));
			assertTrue(await(() -> upload.isEnabled()
					&& w.cellText(DISPLAY, ONLINE).equals("2.05.00"), 30000), "display update offered");

			click(upload);
			JOptionPane done = awaitMessage(Loader.getMsgUpdateFailed(), 60000);
			assertNotNull(done, dialogs());
			ProgramHarness.answer(done, JOptionPane.OK_OPTION);

			// displayFw stays 2.04.00, the version before the update.
			assertEquals("2.04.00", bike.get("displayFw"));
		} finally {
			server.stop();
		}
	}
}
