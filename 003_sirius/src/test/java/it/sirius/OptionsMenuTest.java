package it.sirius;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.ui.LoaderForm;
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
			ProgramHarness.trapExit();
			Loader.main(new String[] { "--port", bike.port });
			LoaderForm form = UpdaterProbe.form();
			JMenu options = UpdaterProbe.field(form, "menuOptions");
			JCheckBoxMenuItem downgrade = UpdaterProbe.field(form, "menuItemDowngrade");
			JCheckBoxMenuItem battery = UpdaterProbe.field(form, "menuItemSwitchBattery");
			assertTrue(UpdaterProbe.waitFor(() -> options.isVisible() && downgrade.isVisible(), 30000), "downgrade offered");

			UpdaterProbe.click(downgrade);
			JOptionPane confirm = UpdaterProbe.awaitMessage(downgrade.getText() + "?", 10000);
			assertNotNull(confirm, UpdaterProbe.dialogs());
			ProgramHarness.answer(confirm, JOptionPane.YES_OPTION);
			JOptionPane done = UpdaterProbe.awaitMessage(Loader.getMsgUpdateSuccess(), 20000);
			assertNotNull(done, UpdaterProbe.dialogs());
			ProgramHarness.answer(done, JOptionPane.OK_OPTION);
			assertEquals("0", bike.get("PoliniDisplay"));
			JLabel display = UpdaterProbe.field(form, "lblDisplay");
			assertFalse(UpdaterProbe.onEdt(display::isVisible), "display row hidden");

			assertTrue(UpdaterProbe.waitFor(battery::isVisible, 20000), "switch battery offered");
			UpdaterProbe.click(battery);
			confirm = UpdaterProbe.awaitMessage(Loader.messageBundle.getString("loader.menu.options.switch.battery.warning"), 10000);
			assertNotNull(confirm, UpdaterProbe.dialogs());
			ProgramHarness.answer(confirm, JOptionPane.YES_OPTION);
			done = UpdaterProbe.awaitMessage(Loader.messageBundle.getString("loader.menu.options.switch.battery.success"), 10000);
			assertNotNull(done, UpdaterProbe.dialogs());
			ProgramHarness.answer(done, JOptionPane.OK_OPTION);
			assertEquals("3", bike.get("PoliniBattery"));
		} finally {
			server.stop();
		}
	}
}
