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
 * BLE app update where the card answers the first AT line with "01": the updater stops with its
 * BLE connection error and the step number (4), and the card keeps its version.
 */
class BleErrorTest {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void refusedAtCommandShowsTheStep() throws Exception {
		VendorServer server = StandIns.server();
		try (StandIns.Device bike = StandIns.device("FWVer=EP3-4.65.02", "displayFw=2.05.00", "stub.bleError=at")) {
			LoaderWindow w = LoaderWindow.start("--port", bike.port);
			AbstractButton upload = w.button(text("loader.button_update"));
			assertTrue(await(() -> upload.isEnabled()
					&& w.cellText(BLE_APP, ONLINE).equals("1.03.00"), 30000), "BLE update offered");

			click(upload);
			// The step number follows the bundle text after a single space.
			String error = text("loader.ble.error_connection") + " 4";
			JOptionPane pane = awaitMessage(error, 60000);
			assertNotNull(pane, dialogs());
			// The failure must be shown as an error dialog, not an information one.
			assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType());
			ProgramHarness.answer(pane, JOptionPane.OK_OPTION);

			// btFwVer keeps the version it had before the update.
			assertEquals("1.02.00", bike.get("btFwVer"));
		} finally {
			server.stop();
		}
	}
}
