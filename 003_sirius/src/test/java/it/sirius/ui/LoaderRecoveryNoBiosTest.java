/*
 * Uses a device with default settings and waits for the motor row's download icon as the sign the
 * bike was read. It then picks Recovery > Motor and expects only the recovery_bios warning. After
 * a pause it checks that the menu item is unselected, FWVer is unchanged, writes() is empty and
 * the log has no reboot or upload.
 */
package it.sirius.ui;

import static it.sirius.ui.LoaderWindow.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.ProgramHarness;
import it.sirius.StandIns;
import stubs.server.VendorServer;

/** Job 3, bike not in bootloader mode: Recovery > Motor only warns and touches nothing. */
class LoaderRecoveryNoBiosTest {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void warnsAndTouchesNothing() throws Exception {
		VendorServer server = StandIns.server();
		try (StandIns.Device device = StandIns.device()) {
			LoaderWindow w = LoaderWindow.start("--port", device.port);
			// The download icon appears only once the bike's versions have been compared, so it
			// marks that the bike was found.
			assertTrue(await(() -> w.statusIs(MOTOR, "download_32.png"), 30000), "bike found");

			click(w.menuItem(text("loader.menu.options.recovery.motor")));
			JOptionPane warning = dialog(10000);
			assertEquals(text("loader.update.recovery_bios"), warning.getMessage());
			ProgramHarness.answer(warning, JOptionPane.OK_OPTION);

			// A fixed pause lets any work the menu item started reach the device, so the absence
			// checks below are meaningful.
			Thread.sleep(3000);
			// Read on the event thread, since Swing state is read there throughout these tests.
			assertFalse(onEdt(() -> w.menuItem(text("loader.menu.options.recovery.motor")).isSelected()));
			assertEquals("EP3-4.60.00", device.get("FWVer"));
			assertEquals("", device.writes());
			String log = Files.readString(device.dataFile.resolveSibling("bike.device.log"));
			assertFalse(log.contains("reboot") || log.contains("upload"), log);
		} finally {
			server.stop();
		}
	}
}
