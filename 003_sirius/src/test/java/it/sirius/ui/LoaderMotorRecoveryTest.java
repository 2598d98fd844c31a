/*
 * Runs the updater against a device whose FWVer starts as "MRC2-BIOS-1.00" and walks the dialogs
 * in the order they appear: turn-on request, Recovery > Motor confirmation, success. It then
 * checks two things: the device log shows the jump into the RM-4.00.00 image, and FWVer ended as
 * EP3-4.65.02. Each dialog call waits for the next pane shown, so the steps must stay in this
 * order.
 */
package it.sirius.ui;

import static it.sirius.ui.LoaderWindow.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.Loader;
import it.sirius.ProgramHarness;
import it.sirius.StandIns;
import stubs.server.VendorServer;

/**
 * Job 3: with the bike already in bootloader mode, Recovery > Motor uploads the /bin/RM/ image;
 * the bike starts it and the updater goes on with the normal motor update.
 */
class LoaderMotorRecoveryTest {

	@AfterEach
	void release() {
		// Paired with the ProgramHarness.trapExit call made inside LoaderWindow.start, and run
		// even when the test fails.
		ProgramHarness.releaseExit();
	}

	@Test
	void recoversTheMotorInBootloaderMode() throws Exception {
		VendorServer server = StandIns.server();
		// With this FWVer the first dialog the test expects is the turn-on request, not the
		// version grid.
		try (StandIns.Device device = StandIns.device("FWVer=MRC2-BIOS-1.00", "displayFw=2.05.00", "btFwVer=1.03.00")) {
			LoaderWindow w = LoaderWindow.start("--port", device.port);
			JOptionPane bios = dialog(30000);
			assertEquals(text("loader.update.turn_on_bike"), bios.getMessage());
			ProgramHarness.answer(bios, JOptionPane.OK_OPTION);

			click(w.menuItem(text("loader.menu.options.recovery.motor")));
			JOptionPane confirm = dialog(10000);
			assertTrue(String.valueOf(confirm.getMessage()).startsWith(text("loader.recovery.warning_check.motor")));
			ProgramHarness.answer(confirm, JOptionPane.YES_OPTION);

			// Up to three minutes, because the recovery image and then the normal motor update
			// both run before success shows.
			JOptionPane done = dialog(180000);
			assertEquals(Loader.getMsgUpdateSuccess(), done.getMessage());
			ProgramHarness.answer(done, JOptionPane.OK_OPTION);
			// bike.device.log sits beside the device's data file; the jump line shows the recovery
			// image was started before FWVer was replaced.
			String log = Files.readString(device.dataFile.resolveSibling("bike.device.log"));
			assertTrue(log.contains("jump to application, FWVer RM-4.00.00"), log);
			assertEquals("EP3-4.65.02", device.get("FWVer"));
		} finally {
			server.stop();
		}
	}
}
