package it.sirius.ui;

import static it.sirius.ui.LoaderWindow.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.ProgramHarness;
import it.sirius.StandIns;
import stubs.server.VendorServer;

/**
 * Job 1: started without flags, the updater scans the ports, keeps the one of the drive unit and
 * the pinger fills the grid with the bike's versions, the server's versions and the status icons.
 * Back and Next stay hidden. The scan button finds the bike again on another port.
 */
class LoaderFindBikeTest {

	@AfterEach
	void release() {
		// Pairs with the trapExit call made by LoaderWindow.start, so the next test starts without
		// this test's exit trap.
		ProgramHarness.releaseExit();
	}

	@Test
	void findsTheBikeAndFillsTheGrid() throws Exception {
		VendorServer server = StandIns.server();
		try (StandIns.Device device = StandIns.device()) {
			LoaderWindow w = LoaderWindow.start();

			// Waits up to 60 s for the last cells to be filled: the online display and BLE app
			// versions and the BLE app status. The other cells are then read without waiting.
			assertTrue(await(() -> "2.05.00".equals(w.cellText(DISPLAY, ONLINE)) && "1.03.00".equals(w.cellText(BLE_APP, ONLINE))
					&& w.statusIs(BLE_APP, "download_32.png"), 60000), "grid filled");
			assertNotNull(w.label(device.port), "port shown");

			assertEquals("4.60.00", w.cellText(MOTOR, LOCAL));
			assertEquals("4.65.02", w.cellText(MOTOR, ONLINE));
			assertTrue(w.statusIs(MOTOR, "download_32.png"));
			assertEquals("2.04.00", w.cellText(DISPLAY, LOCAL));
			assertTrue(w.statusIs(DISPLAY, "download_32.png"));
			assertEquals("1.10.02.00", w.cellText(BLE_CORE, LOCAL));
			assertEquals("1.10.02.00", w.cellText(BLE_CORE, ONLINE));
			assertTrue(w.statusIs(BLE_CORE, "pass_32.png"));
			assertEquals("1.02.00", w.cellText(BLE_APP, LOCAL));
			// Swing components are read through onEdt so the read runs on the event thread.
			assertTrue(onEdt(() -> w.button(text("loader.button_update")).isEnabled()));
			assertFalse(onEdt(() -> w.button("Next").isVisible() || w.button("Back").isVisible()));

			// la bici passa su un'altra porta: il pulsante di scansione la ritrova
			try (StandIns.Device moved = StandIns.device("FWVer=EP3-4.61.00")) {
				device.close();
				// The scan button is taken as the second child of the panel that holds the port
				// label; a change to that layout breaks this lookup.
				click((AbstractButton) w.label(device.port).getParent().getComponent(1));
				assertTrue(await(() -> w.label(moved.port) != null && "4.61.00".equals(w.cellText(MOTOR, LOCAL)), 60000), "found again");
			}
		} finally {
			// In finally, so the server stops even when a device or an assertion fails.
			server.stop();
		}
	}
}
