/*
 * Removes the motor image micro_XMC4400.bin and rules.properties from the server's MRC2_1 folder,
 * then starts a motor update. The grid still offers the motor, so the newer version is still
 * listed. The test expects the no_firmware error followed by the update-failed message, and a
 * device log with no "upload of" line.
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

/** Job 5: the server lists a newer motor version but holds no motor image: no_firmware. */
class LoaderNoFirmwareTest {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void missingMotorFilesGiveNoFirmware() throws Exception {
		VendorServer server = StandIns.server();
		// The files go before the updater starts, while whatever makes the grid offer the motor
		// update is left in place.
		Path motor = StandIns.serverData.resolve("bin/PssDealer/MRC2_1");
		Files.delete(motor.resolve("micro_XMC4400.bin"));
		Files.delete(motor.resolve("rules.properties"));
		try (StandIns.Device device = StandIns.device("displayFw=2.05.00", "btFwVer=1.03.00")) {
			LoaderWindow w = LoaderWindow.start("--port", device.port);
			assertTrue(await(w::onlyMotorToUpdate, 30000), "motor to update");
			click(w.button(text("loader.button_update")));

			JOptionPane error = dialog(60000);
			assertEquals(text("loader.update.no_firmware"), error.getMessage());
			ProgramHarness.answer(error, JOptionPane.OK_OPTION);
			JOptionPane done = dialog(30000);
			assertEquals(Loader.getMsgUpdateFailed(), done.getMessage());
			ProgramHarness.answer(done, JOptionPane.OK_OPTION);

			String log = Files.readString(device.dataFile.resolveSibling("bike.device.log"));
			// No "upload of" line means the missing image ended the update before any transfer to
			// the bike.
			assertFalse(log.contains("upload of"), log);
		} finally {
			server.stop();
		}
	}
}
