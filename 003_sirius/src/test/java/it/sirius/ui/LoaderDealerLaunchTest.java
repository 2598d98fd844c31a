/*
 * Starts the updater with DEALER_LAUNCH and --port, checks the manual-port label and the disabled
 * scan button, and updates a bike whose motor alone is behind. It checks that Back and Next are
 * disabled while the success dialog is showing and enabled after it closes. It then clicks Next
 * and reads the exit code that was recorded.
 */
package it.sirius.ui;

import static it.sirius.ui.LoaderWindow.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.Loader;
import it.sirius.ProgramHarness;
import it.sirius.StandIns;
import stubs.server.VendorServer;

/**
 * Job 4: launched by the dealer program (DEALER_LAUNCH) with --port, the updater skips the scan and
 * verifies the port; Back and Next are shown, disabled while updating, enabled after the update,
 * and Next exits with 2000.
 */
class LoaderDealerLaunchTest {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void nextExitsWith2000AfterTheUpdate() throws Exception {
		VendorServer server = StandIns.server();
		// The display and BLE app are set to the server's versions, so only the motor differs.
		try (StandIns.Device device = StandIns.device("displayFw=2.05.00", "btFwVer=1.03.00")) {
			LoaderWindow w = LoaderWindow.start("DEALER_LAUNCH", "--port", device.port);
			// The label's text is the localized manual-port text, a space and the port.
			assertTrue(await(() -> w.label(text("loader.manual_port") + " " + device.port) != null, 10000), "scan skipped");
			// The scan button is the second child of the port label's parent.
			assertFalse(w.label(device.port).getParent().getComponent(1).isEnabled(), "scan button");
			AbstractButton next = w.button("Next"), back = w.button("Back");
			assertTrue(next.isVisible() && back.isVisible());

			assertTrue(await(w::onlyMotorToUpdate, 30000), "motor to update");
			click(w.button(text("loader.button_update")));
			// dialog takes the first dialog that appears within 120 s, and its message must be the
			// success text.
			JOptionPane done = dialog(120000);
			assertEquals(Loader.getMsgUpdateSuccess(), done.getMessage());
			// This is checked before the success dialog is answered, while the update has not yet
			// finished.
			assertFalse(next.isEnabled() || back.isEnabled(), "disabled while updating");
			ProgramHarness.answer(done, JOptionPane.OK_OPTION);

			assertTrue(await(() -> next.isEnabled() && back.isEnabled(), 5000), "enabled after the update");
			click(next);
			// awaitExit returns the code recorded in place of the exit, or null after 20 s, which
			// would fail the comparison.
			assertEquals(2000, ProgramHarness.awaitExit(20000));
		} finally {
			server.stop();
		}
	}
}
