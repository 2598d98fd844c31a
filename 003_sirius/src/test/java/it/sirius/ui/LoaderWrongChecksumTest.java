/*
 * Corrupts one byte of the server's motor image and starts a motor update. It expects the
 * wrong_checksum error, then the update-failed message. It also checks that the log has no upload,
 * that no bike.motor.bin exists beside the device data, and that no values were written.
 */
package it.sirius.ui;

import static it.sirius.ui.LoaderWindow.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

/** Job 5: a motor image whose checksum fails gives wrong_checksum, and nothing is uploaded. */
class LoaderWrongChecksumTest {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void damagedImageIsNotUploaded() throws Exception {
		VendorServer server = StandIns.server();
		Path image = StandIns.serverData.resolve("bin/PssDealer/MRC2_1/micro_XMC4400.bin");
		byte[] b = Files.readAllBytes(image);
		// XOR with 0x55 changes byte index 20 but keeps the length, so only the checksum can catch
		// it; the image needs more than 20 bytes or this throws.
		b[20] ^= 0x55;
		Files.write(image, b);
		try (StandIns.Device device = StandIns.device("displayFw=2.05.00", "btFwVer=1.03.00")) {
			LoaderWindow w = LoaderWindow.start("--port", device.port);
			assertTrue(await(w::onlyMotorToUpdate, 30000), "motor to update");
			click(w.button(text("loader.button_update")));

			JOptionPane error = dialog(60000);
			assertEquals(text("loader.update.wrong_checksum"), error.getMessage());
			ProgramHarness.answer(error, JOptionPane.OK_OPTION);
			JOptionPane done = dialog(30000);
			assertEquals(Loader.getMsgUpdateFailed(), done.getMessage());
			ProgramHarness.answer(done, JOptionPane.OK_OPTION);

			String log = Files.readString(device.dataFile.resolveSibling("bike.device.log"));
			assertFalse(log.contains("upload of"), log);
			// No image file on the device side and an empty writes() show the bike received
			// neither firmware nor settings.
			assertFalse(Files.exists(device.dataFile.resolveSibling("bike.motor.bin")));
			assertEquals("", device.writes());
		} finally {
			server.stop();
		}
	}
}
