package it.sirius.ui;

import static it.sirius.ui.LoaderWindow.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.ProgramHarness;
import it.sirius.StandIns;
import stubs.server.VendorServer;

/**
 * Job 2: Update with a newer motor firmware on the server: the bike goes to the bootloader, the
 * image is uploaded with the progress bar, the bike starts it and gets the parameters file; the
 * grid shows the new version with the pass icon, the changelog window and the success dialog show.
 */
class LoaderMotorUpdateTest {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void updatesTheMotor() throws Exception {
		VendorServer server = StandIns.server();
		// Display and BLE versions match the server, so the motor is the only row to update.
		try (StandIns.Device device = StandIns.device("displayFw=2.05.00", "btFwVer=1.03.00")) {
			LoaderWindow w = LoaderWindow.start("--port", device.port);
			assertTrue(await(w::onlyMotorToUpdate, 30000), "motor to update");

			// pagine scritte mentre la barra mostra l'upload del firmware
			Set<Integer> pages = new ConcurrentSkipListSet<>();
			// The upload bar is the first JProgressBar in the content pane whose y is greater than
			// 100.
			JProgressBar upload = find(w.frame.getContentPane(), JProgressBar.class, b -> b.getY() > 100);
			// The listener runs on the event thread while the test thread reads the set, so the
			// set is a concurrent one.
			upload.addChangeListener(e -> {
				if (text("loader.update.uploading_firmware").equals(upload.getString())) {
					// Page and page count are packed into one int, e.g. page 2 of 3 gives 203.
					// This holds only while the maximum stays below 100.
					pages.add(upload.getValue() * 100 + upload.getMaximum());
				}
			});
			click(w.button(text("loader.button_update")));

			JOptionPane done = dialog(120000);
			assertEquals(text("loader.update.success.finish"), done.getMessage());
			ChangeLogForm changelog = window(ChangeLogForm.class);
			assertTrue(find(changelog.getContentPane(), JTextArea.class, t -> true).getText().startsWith("Motor firmware 4.65.02"));
			assertEquals("4.65.02", w.cellText(MOTOR, LOCAL));
			assertTrue(w.statusIs(MOTOR, "pass_32.png"));
			// The grid and changelog are checked while the success dialog still shows; it is
			// answered only afterwards.
			ProgramHarness.answer(done, JOptionPane.OK_OPTION);

			assertTrue(pages.contains(3 * 100 + 3), "progress " + pages); // 300 byte = 3 pagine
			assertEquals("EP3-4.65.02", device.get("FWVer"));
			// These values come from the parameters file sent after the motor is flashed.
			assertEquals("2210", device.get("circonferenza[mm]"));
			assertTrue(device.writes().contains("batteryTimeout[min]=15\n"), device.writes());
		} finally {
			server.stop();
		}
	}
}
