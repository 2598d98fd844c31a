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
import jssc.SerialPortList;
import stubs.server.VendorServer;

/**
 * Connect without a bike: no serial port at all, or only a device that is not a drive unit (its
 * HWVer has no MRC). The program warns, stays on the Connect panel and launches nothing.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ConnectPanelScanTest {

	private PanelInterface connect;

	@BeforeAll
	void start() throws Exception {
		DealerSession.start();
		VendorServer.setDealer(DealerSession.VALID_DEALER);
		DealerSession.login();
		connect = DealerSession.awaitPanel("PANEL_CONNECT");
	}

	@AfterAll
	void stop() {
		DealerSession.stop();
	}

	@Test
	void noPortWarns() throws Exception {
		// with serial ports of this machine (e.g. /dev/ttyS0) but no device, the scan finds no bike
		String key = SerialPortList.getPortNames().length == 0 ? "tabs.connect.no_serial" : "tabs.connect.no_ebike";
		DealerSession.click(DealerSession.button(connect, "panel.connect.button.connect"));
		assertEquals(Loader.messageBundle.getString(key), DealerSession.dialogMessage());
		DealerSession.idle();
		assertStillConnecting();
	}

	@Test
	void noBikeWarns() throws Exception {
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
		assertNull(Loader.initialDBValues);
	}
}
