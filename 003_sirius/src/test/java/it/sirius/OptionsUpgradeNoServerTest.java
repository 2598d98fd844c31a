/*
 * Starts the updater with a running server, waits until the upgrade item is offered, and then
 * stops the server. It confirms the upgrade and expects two messages in turn: the no-connection
 * error and then the failed-update message. Each is answered with OK, and Update must become
 * usable again afterwards.
 */
package it.sirius;

import static it.sirius.ui.LoaderWindow.*;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.ui.LoaderWindow;
import stubs.server.VendorServer;

/**
 * Options > upgrade display with the server gone: the no-connection error, then the update ends as
 * failed and Update can be used again.
 */
class OptionsUpgradeNoServerTest {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void upgradeWithoutServerFails() throws Exception {
		VendorServer server = StandIns.server();
		// The motor is set to the server's online version and the display type to 0, the state in
		// which the upgrade item is expected to appear.
		try (StandIns.Device bike = StandIns.device("FWVer=EP3-4.65.02", "PoliniDisplay=0")) {
			LoaderWindow w = LoaderWindow.start("--port", bike.port);
			JMenu options = find(w.frame.getJMenuBar(), JMenu.class, m -> text("loader.menu.options").equals(m.getText()));
			JMenuItem upgrade = w.menuItem(text("loader.menu.options.upgrade.display"));
			assertTrue(await(() -> options.isVisible() && upgrade.isVisible(), 30000), "upgrade offered");
			// The server stops only after the menu is ready, so the failure happens during the
			// upgrade and not while the bike is being read.
			server.stop();

			click(upgrade);
			JOptionPane confirm = awaitMessage(upgrade.getText() + "?", 10000);
			assertNotNull(confirm, dialogs());
			ProgramHarness.answer(confirm, JOptionPane.YES_OPTION);

			// The error gets 30 s to appear. The failed-update message gets 60 s after the error
			// is answered.
			JOptionPane error = awaitMessage(text("loader.server.no_connection"), 30000);
			assertNotNull(error, dialogs());
			ProgramHarness.answer(error, JOptionPane.OK_OPTION);
			JOptionPane done = awaitMessage(Loader.getMsgUpdateFailed(), 60000);
			assertNotNull(done, dialogs());
			ProgramHarness.answer(done, JOptionPane.OK_OPTION);

			// The Update button is looked up again on every poll rather than captured once.
			assertTrue(await(() -> w.button(text("loader.button_update")).isEnabled(), 10000), "Update usable again");
		}
	}
}
