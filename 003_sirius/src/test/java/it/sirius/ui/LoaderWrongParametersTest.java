/*
 * Corrupts one byte of parameters11.bin and runs a motor update. It expects the md5 error and then
 * the update-failed message. Afterwards the new motor firmware is in place, no parameter values
 * were written, and Update becomes enabled again.
 */
package it.sirius.ui;

import static it.sirius.ui.LoaderWindow.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.Loader;
import it.sirius.ProgramHarness;
import it.sirius.StandIns;
import stubs.server.VendorServer;

/**
 * A parameters file that fails its check: after the motor is flashed the update ends with the md5
 * message, as failed, nothing is written and Update can be used again.
 */
class LoaderWrongParametersTest {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void damagedParametersEndTheUpdate() throws Exception {
		VendorServer server = StandIns.server();
		Path parameters = StandIns.serverData.resolve("bin/PssDealer/MRC2_1/parameters11.bin");
		byte[] b = Files.readAllBytes(parameters);
		// Flips the lowest bit of the middle byte, e.g. index 150 of a 300-byte file. The length
		// is unchanged, so only the file's check sees it, and an empty file would throw here.
		b[b.length / 2] ^= 0x01;
		Files.write(parameters, b);
		try (StandIns.Device device = StandIns.device("displayFw=2.05.00", "btFwVer=1.03.00")) {
			LoaderWindow w = LoaderWindow.start("--port", device.port);
			assertTrue(await(w::onlyMotorToUpdate, 30000), "motor to update");
			click(w.button(text("loader.button_update")));

			// Two minutes, because the motor image is flashed before the parameters are checked.
			JOptionPane error = dialog(120000);
			assertEquals(text("loader.update.md5"), error.getMessage());
			ProgramHarness.answer(error, JOptionPane.OK_OPTION);
			JOptionPane done = dialog(30000);
			assertEquals(Loader.getMsgUpdateFailed(), done.getMessage());
			ProgramHarness.answer(done, JOptionPane.OK_OPTION);

			// FWVer already holds the new version: the flash went through and only the parameters
			// step was refused.
			assertEquals("EP3-4.65.02", device.get("FWVer"));
			assertEquals("", device.writes());
			// Waits up to 30 s for Update to be enabled, so a failed parameters step must not
			// leave the window locked.
			assertTrue(await(() -> w.button(text("loader.button_update")).isEnabled(), 30000), "Update usable again");
		} finally {
			server.stop();
		}
	}
}
