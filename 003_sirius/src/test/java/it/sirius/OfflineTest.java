package it.sirius;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.ui.DisplayRecoveryForm;
import it.sirius.ui.LoaderForm;

/**
 * -offline with no server running: the grid shows the versions of the local folder holding the
 * sample data (sirius.offline.dir), and a display recovery flashes the image read from it.
 */
class OfflineTest {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void readsTheLocalFolder() throws Exception {
		Path data = StandIns.repo().resolve("stubs/data");
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("sirius.base.url", "http://127.0.0.1:" + s.getLocalPort());
		}
		System.setProperty("sirius.offline.dir", data.toString());
		try (StandIns.Device bike = StandIns.device("displayFamily=1")) {
			ProgramHarness.trapExit();
			Loader.main(new String[] { "-offline", "--port", bike.port });
			LoaderForm form = UpdaterProbe.form();
			JCheckBoxMenuItem recovery = UpdaterProbe.field(form, "menuItemRecoveryDisplay");
			JButton upload = UpdaterProbe.field(form, "btnUpload");
			assertTrue(UpdaterProbe.waitFor(() -> upload.isEnabled() && recovery.isVisible(), 30000), "bike detected");
			assertEquals("4.65.02", UpdaterProbe.text(form, "lblMotorOnline"));
			assertEquals("2.05.00", UpdaterProbe.text(form, "lblDisplayOnline"));
			assertEquals("1.03.00", UpdaterProbe.text(form, "lblBleAppOnline"));

			UpdaterProbe.click(recovery);
			DisplayRecoveryForm dialog = UpdaterProbe.awaitWindow(DisplayRecoveryForm.class);
			assertNotNull(dialog, "family dialog");
			@SuppressWarnings("unchecked")
			JComboBox<String> family = UpdaterProbe.find(dialog.getContentPane(), JComboBox.class);
			SwingUtilities.invokeAndWait(() -> family.setSelectedIndex(2));
			UpdaterProbe.click(UpdaterProbe.button(dialog, Loader.messageBundle.getString("loader.yes")));

			JOptionPane done = UpdaterProbe.awaitMessage(Loader.getMsgUpdateSuccess(), 60000);
			assertNotNull(done, UpdaterProbe.dialogs());
			ProgramHarness.answer(done, JOptionPane.OK_OPTION);
			assertArrayEquals(Files.readAllBytes(data.resolve("bin/PssDealer/DisplayCD/displayV2.bin")),
					Files.readAllBytes(bike.dataFile.resolveSibling("bike.display.bin")));
		}
	}
}
