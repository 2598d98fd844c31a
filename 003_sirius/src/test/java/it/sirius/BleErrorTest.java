package it.sirius;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.ui.LoaderForm;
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
			ProgramHarness.trapExit();
			Loader.main(new String[] { "--port", bike.port });
			LoaderForm form = UpdaterProbe.form();
			JButton upload = UpdaterProbe.field(form, "btnUpload");
			assertTrue(UpdaterProbe.waitFor(() -> upload.isEnabled()
					&& UpdaterProbe.text(form, "lblBleAppOnline").equals("1.03.00"), 30000), "BLE update offered");

			UpdaterProbe.click(upload);
			String error = Loader.messageBundle.getString("loader.ble.error_connection") + " 4";
			JOptionPane pane = UpdaterProbe.awaitMessage(error, 60000);
			assertNotNull(pane, UpdaterProbe.dialogs());
			assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType());
			ProgramHarness.answer(pane, JOptionPane.OK_OPTION);

			assertEquals("1.02.00", bike.get("btFwVer"));
		} finally {
			server.stop();
		}
	}
}
