/*
 * Starts the updater with PSS_LAUNCH in front of --port on a device already at EP3-4.65.02. It
 * answers the already-updated message, checks that Back and Next are both visible, clicks Back
 * once it is enabled and expects exit status 1000.
 */
package it.sirius.ui;

import static it.sirius.ui.LoaderWindow.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.Loader;
import it.sirius.ProgramHarness;
import it.sirius.StandIns;
import stubs.server.VendorServer;

/** Job 4: launched with PSS_LAUNCH on a bike already up to date, Back exits with 1000. */
class LoaderPssLaunchTest {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void backExitsWith1000() throws Exception {
		VendorServer server = StandIns.server();
		try (StandIns.Device device = StandIns.device("FWVer=EP3-4.65.02", "displayFw=2.05.00", "btFwVer=1.03.00")) {
			LoaderWindow w = LoaderWindow.start("PSS_LAUNCH", "--port", device.port);
			JOptionPane updated = dialog(30000);
			assertEquals(Loader.getMsgAlreadyUpdated(), updated.getMessage());
			ProgramHarness.answer(updated, JOptionPane.OK_OPTION);

			AbstractButton back = w.button("Back");
			assertTrue(back.isVisible() && w.button("Next").isVisible());
			// Back can be visible before it is enabled; a click on a disabled button fires no
			// action, so the test first waits up to five seconds.
			assertTrue(await(back::isEnabled, 5000));
			click(back);
			assertEquals(1000, ProgramHarness.awaitExit(20000));
		} finally {
			server.stop();
		}
	}
}
