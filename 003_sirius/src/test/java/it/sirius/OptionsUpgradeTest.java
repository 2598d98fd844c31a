/*
 * Starts the updater on a bike with the motor at the online version and PoliniDisplay=0, and
 * confirms Options > upgrade display. After the success message it reads the device's variables:
 * the display type must be 2 and the display firmware 2.05.00. The flashed image must match
 * displayV3.bin from the server's data copy.
 */
package it.sirius;

import static it.sirius.ui.LoaderWindow.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.ui.LoaderWindow;
import stubs.server.VendorServer;

/**
 * Options > upgrade display on a bike without the new display type (PoliniDisplay 0): the updater
 * writes PoliniDisplay 2 and updates the display from displayV3.
 */
class OptionsUpgradeTest {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void upgradeWritesTypeAndUpdatesFromV3() throws Exception {
		VendorServer server = StandIns.server();
		// The same bike state as the no-server upgrade test, here with the server kept running.
		try (StandIns.Device bike = StandIns.device("FWVer=EP3-4.65.02", "PoliniDisplay=0")) {
			LoaderWindow w = LoaderWindow.start("--port", bike.port);
			JMenu options = find(w.frame.getJMenuBar(), JMenu.class, m -> text("loader.menu.options").equals(m.getText()));
			JMenuItem upgrade = w.menuItem(text("loader.menu.options.upgrade.display"));
			assertTrue(await(() -> options.isVisible() && upgrade.isVisible(), 30000), "upgrade offered");

			click(upgrade);
			JOptionPane confirm = awaitMessage(upgrade.getText() + "?", 10000);
			assertNotNull(confirm, dialogs());
			ProgramHarness.answer(confirm, JOptionPane.YES_OPTION);

			JOptionPane done = awaitMessage(Loader.getMsgUpdateSuccess(), 60000);
			assertNotNull(done, dialogs());
			ProgramHarness.answer(done, JOptionPane.OK_OPTION);

			// 2.05.00 is also the display version that the other tests read from the server.
			assertEquals("2", bike.get("PoliniDisplay"));
			assertEquals("2.05.00", bike.get("displayFw"));
			// serverData is the temporary copy the running server serves. The image received by
			// the device is compared with it byte for byte.
			assertArrayEquals(Files.readAllBytes(StandIns.serverData.resolve("bin/PssDealer/DisplayCD/displayV3.bin")),
					Files.readAllBytes(bike.dataFile.resolveSibling("bike.display.bin")));
		} finally {
			// The device is closed by the try-with-resources before this finally stops the server.
			server.stop();
		}
	}
}
