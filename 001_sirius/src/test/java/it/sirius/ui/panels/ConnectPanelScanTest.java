/*
 * Starts a session, sets a valid dealer record and logs in to reach the Connect panel, then
 * presses Connect with only a device whose HWVer has no MRC. After the no-ebike warning,
 * assertStillConnecting checks that the Connect panel is still shown, that the serial port is
 * closed and that no battery values were read.
 */
package it.sirius.ui.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import it.sirius.Loader;
import it.sirius.StandIns;
import it.sirius.console.Serial;
import it.sirius.ui.panels.interfaces.PanelInterface;
import stubs.server.VendorServer;

/**
 * Connect without a bike: only a device that is not a drive unit (its HWVer has no MRC). The
 * program warns, stays on the Connect panel and launches nothing.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ConnectPanelScanTest {

	private PanelInterface connect;

	@BeforeAll
	void start() throws Exception {
		DealerSession.start();
		// The dealer check runs right after login, so the record must be set before it; without a
		// valid one, Connect sends the user back to Login.
		VendorServer.setDealer(DealerSession.VALID_DEALER);
		DealerSession.login();
		connect = DealerSession.awaitPanel("PANEL_CONNECT");
	}

	@AfterAll
	void stop() {
		DealerSession.stop();
	}

	@Test
	void noBikeWarns() throws Exception {
		// try-with-resources closes the device even when an assertion fails.
		try (StandIns.Device device = StandIns.device("HWVer=BOOT-HW-1.0")) {
			DealerSession.click(DealerSession.button(connect, "panel.connect.button.connect"));
			assertEquals(Loader.messageBundle.getString("tabs.connect.no_ebike"), DealerSession.dialogMessage());
			DealerSession.idle();
			assertStillConnecting();
		}
	}

	private void assertStillConnecting() throws Exception {
		DealerSession.awaitPanel("PANEL_CONNECT");
		assertFalse(Serial.isOpened());
		// initialDBValues is filled only from a bike that was found, so it stays null here.
		assertNull(Loader.initialDBValues);
	}
}
