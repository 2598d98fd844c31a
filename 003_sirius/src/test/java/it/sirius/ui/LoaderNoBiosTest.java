/*
 * Starts a motor update on a device set with stub.ignoreReboot=1 and expects the no_bios error,
 * then the general update-failed message. Afterwards it checks that FWVer is still EP3-4.60.00.
 */
package it.sirius.ui;

import static it.sirius.ui.LoaderWindow.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.Loader;
import it.sirius.ProgramHarness;
import it.sirius.StandIns;
import stubs.server.VendorServer;

/** Job 5: a bike that does not come back in bootloader mode after the reboot: no_bios. */
class LoaderNoBiosTest {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void bikeIgnoringTheRebootGivesNoBios() throws Exception {
		VendorServer server = StandIns.server();
		// The only setting beyond the display and Bluetooth versions is stub.ignoreReboot=1.
		try (StandIns.Device device = StandIns.device("displayFw=2.05.00", "btFwVer=1.03.00", "stub.ignoreReboot=1")) {
			LoaderWindow w = LoaderWindow.start("--port", device.port);
			assertTrue(await(w::onlyMotorToUpdate, 30000), "motor to update");
			click(w.button(text("loader.button_update")));

			// The specific error comes first and the update-failed message second; each is
			// answered before the next is awaited.
			JOptionPane error = dialog(60000);
			assertEquals(text("loader.update.no_bios"), error.getMessage());
			ProgramHarness.answer(error, JOptionPane.OK_OPTION);
			JOptionPane done = dialog(30000);
			assertEquals(Loader.getMsgUpdateFailed(), done.getMessage());
			ProgramHarness.answer(done, JOptionPane.OK_OPTION);

			assertEquals("EP3-4.60.00", device.get("FWVer"));
		} finally {
			server.stop();
		}
	}
}
