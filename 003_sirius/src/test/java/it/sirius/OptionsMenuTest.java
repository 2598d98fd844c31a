/*
 * Starts the updater on a bike with PoliniDisplay=2 and drives two Options actions in order:
 * downgrade display, then switch battery. Each action is confirmed with Yes and its success
 * message is answered with OK. After each one the test reads the device's variables file for the
 * value that was written. After the downgrade it also checks that the display row is hidden before
 * waiting for the battery item.
 */
package it.sirius;

import static it.sirius.ui.LoaderWindow.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.ui.LoaderWindow;
import stubs.server.VendorServer;

/**
 * Options menu of a bike with the new display type (PoliniDisplay 2): downgrade display writes
 * PoliniDisplay 0 and reports success; then switch battery writes PoliniBattery 3 and reports
 * success.
 */
class OptionsMenuTest {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void downgradeThenSwitchBattery() throws Exception {
		VendorServer server = StandIns.server();
		try (StandIns.Device bike = StandIns.device("PoliniDisplay=2")) {
			LoaderWindow w = LoaderWindow.start("--port", bike.port);
			// The Options menu is found in the frame's menu bar by its localized text.
			JMenu options = find(w.frame.getJMenuBar(), JMenu.class, m -> text("loader.menu.options").equals(m.getText()));
			JMenuItem downgrade = w.menuItem(text("loader.menu.options.downgrade.display"));
			JMenuItem battery = w.menuItem(text("loader.menu.options.switch.battery"));
			// The menu and the downgrade item both being visible serve as the sign that the bike
			// was read.
			assertTrue(await(() -> options.isVisible() && downgrade.isVisible(), 30000), "downgrade offered");

			click(downgrade);
			// The confirmation's message is the menu item's own text followed by "?".
			JOptionPane confirm = awaitMessage(downgrade.getText() + "?", 10000);
			assertNotNull(confirm, dialogs());
			ProgramHarness.answer(confirm, JOptionPane.YES_OPTION);
			JOptionPane done = awaitMessage(Loader.getMsgUpdateSuccess(), 20000);
			assertNotNull(done, dialogs());
			ProgramHarness.answer(done, JOptionPane.OK_OPTION);
			// The display row is checked only after the success dialog is closed and PoliniDisplay
			// reads 0.
			assertEquals("0", bike.get("PoliniDisplay"));
			JLabel display = w.cell(DISPLAY, 0);
			assertFalse(onEdt(display::isVisible), "display row hidden");

			// The battery item is awaited only after the downgrade, for up to 20 s.
			assertTrue(await(battery::isVisible, 20000), "switch battery offered");
			click(battery);
			confirm = awaitMessage(text("loader.menu.options.switch.battery.warning"), 10000);
			assertNotNull(confirm, dialogs());
			ProgramHarness.answer(confirm, JOptionPane.YES_OPTION);
			done = awaitMessage(text("loader.menu.options.switch.battery.success"), 10000);
			assertNotNull(done, dialogs());
			ProgramHarness.answer(done, JOptionPane.OK_OPTION);
			// The variables file must now hold PoliniBattery 3.
			assertEquals("3", bike.get("PoliniBattery"));
		} finally {
			server.stop();
		}
	}
}
