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
 * Upload with a newer BLE app on the server (motor, display and BLE core current): the line is
 * switched to the BLE card, the port reopened, and Ble/ble.uwc sent as AT hex lines; the card then
 * runs the new version.
 */
class BleUpdateTest {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void uploadUpdatesTheBleApp() throws Exception {
		VendorServer server = StandIns.server();
		try (StandIns.Device bike = StandIns.device("FWVer=EP3-4.65.02", "displayFw=2.05.00")) {
			LoaderWindow w = LoaderWindow.start("--port", bike.port);
			AbstractButton upload = w.button(text("loader.button_update"));
			assertTrue(await(() -> upload.isEnabled()
					&& w.cellText(BLE_APP, ONLINE).equals("1.03.00"), 30000), "BLE update offered");
			assertEquals("1.02.00", w.cellText(BLE_APP, LOCAL));

			click(upload);
			// 120 s is allowed here, double the other update tests.
			JOptionPane done = awaitMessage(Loader.getMsgUpdateSuccess(), 120000);
			assertNotNull(done, dialogs());
			ProgramHarness.answer(done, JOptionPane.OK_OPTION);

			assertEquals("1.03.00", bike.get("btFwVer"));
			// The bytes the device received must equal the server file exactly.
			assertArrayEquals(Files.readAllBytes(StandIns.serverData.resolve("bin/PssDealer/Ble/ble.uwc")),
					Files.readAllBytes(bike.dataFile.resolveSibling("bike.ble.bin")));
			// Both keys are written together, in this order, to switch the line to the BLE card.
			assertTrue(bike.writes().contains("mode_BT=1\nUSB_Trough_BT=1\n"), bike.writes());
			assertEquals("1.03.00", w.cellText(BLE_APP, LOCAL));
		} finally {
			server.stop();
		}
	}
}
