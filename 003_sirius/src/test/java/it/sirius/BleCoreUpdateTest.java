package it.sirius;

import static it.sirius.ui.LoaderWindow.*;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.ui.LoaderWindow;
import stubs.server.VendorServer;

/**
 * BLE core update when the server has no core updater tool: the update stops with the BLE
 * no-firmware error.
 */
class BleCoreUpdateTest {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
		// the folder the updater makes for its tool (a Windows path, relative here)
		new File("c:\\tmp/Acme").delete();
		// Deleted innermost first, because File.delete fails on a folder that is not empty.
		new File("c:\\tmp").delete();
	}

	@Test
	void missingCoreToolStopsTheUpdate() throws Exception {
		VendorServer server = StandIns.server();
		try (StandIns.Device bike = StandIns.device("FWVer=EP3-4.65.02", "displayFw=2.05.00", "btVersion=1.09.00.00")) {
			LoaderWindow w = LoaderWindow.start("--port", bike.port);
			AbstractButton upload = w.button(text("loader.button_update"));
			// Waits up to 30 s for both the enabled button and the server's BLE core version in
			// the grid.
			assertTrue(await(() -> upload.isEnabled()
					&& w.cellText(BLE_CORE, ONLINE).equals("1.10.02.00"), 30000), "BLE core update offered");

			click(upload);
			JOptionPane error = awaitMessage(text("loader.ble.no_firmware"), 60000);
			assertNotNull(error, dialogs());
			ProgramHarness.answer(error, JOptionPane.OK_OPTION);
		} finally {
			server.stop();
		}
	}
}
