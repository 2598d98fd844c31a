package it.sirius.ui.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.Loader;
import it.sirius.StandIns;
import it.sirius.console.Serial;
import it.sirius.ui.MainForm;

/**
 * Connect finds the drive unit, keeps the battery serials it read, launches the updater with
 * DEALER_LAUNCH and, on the updater's Next (exit code 2000), shows the Manager panel with the port
 * found and opened again.
 */
class ConnectPanelConnectTest {

	@AfterEach
	void stop() {
		DealerSession.stop();
	}

	@Test
	void connectLaunchesUpdaterAndNextShowsManager() throws Exception {
		try (StandIns.Device device = StandIns.device()) {
			DealerSession.start();
			DealerSession.toManager();

			// Serials read before the updater ran; battery 2 is "-", the value for an all-zero
			// serial.
			assertEquals("202310457", Loader.initialDBValues.getSerialBat1());
			assertEquals("-", Loader.initialDBValues.getSerialBat2());
			assertEquals(device.port, MainForm.SERIAL_PORT_NAME);
			// The port closed for the updater is open again after Next.
			assertTrue(Serial.isOpened());
			assertTrue(Loader.getMainForm().isVisible());
		}
	}
}
