/*
 * Runs the updater with -offline, the base URL pointing at a port where nothing listens, and the
 * offline folder set to stubs/data. It checks that the grid's online column comes from that
 * folder. It then runs a display recovery through the family dialog and compares the image the
 * device received with the folder's file byte for byte.
 */
package it.sirius;

import static it.sirius.ui.LoaderWindow.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.ui.DisplayRecoveryForm;
import it.sirius.ui.LoaderWindow;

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
		// The socket binds a free port and closes again before the property is read, so the base
		// URL points at a port with no server behind it.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("sirius.base.url", "http://127.0.0.1:" + s.getLocalPort());
		}
		// The folder is stubs/data itself, not a temporary copy, so the test only reads from it.
		System.setProperty("sirius.offline.dir", data.toString());
		try (StandIns.Device bike = StandIns.device("displayFamily=1")) {
			LoaderWindow w = LoaderWindow.start("-offline", "--port", bike.port);
			JMenuItem recovery = w.menuItem(text("loader.menu.options.recovery.display"));
			AbstractButton upload = w.button(text("loader.button_update"));
			// The recovery menu item becoming visible, together with Upload being enabled, marks
			// that the bike was read.
			assertTrue(await(() -> upload.isEnabled() && recovery.isVisible(), 30000), "bike detected");
			// With no server answering, these online versions can only come from the offline
			// folder.
			assertEquals("4.65.02", w.cellText(MOTOR, ONLINE));
			assertEquals("2.05.00", w.cellText(DISPLAY, ONLINE));
			assertEquals("1.03.00", w.cellText(BLE_APP, ONLINE));

			click(recovery);
			await(() -> window(DisplayRecoveryForm.class) != null, 10000);
			DisplayRecoveryForm dialog = window(DisplayRecoveryForm.class);
			assertNotNull(dialog, "family dialog");
			@SuppressWarnings("unchecked")
			JComboBox<String> family = find(dialog.getContentPane(), JComboBox.class, c -> true);
			// Index 2 is chosen on the event thread. The image expected below for this choice is
			// displayV2.bin.
			SwingUtilities.invokeAndWait(() -> family.setSelectedIndex(2));
			click(find(dialog, JButton.class, b -> text("loader.yes").equals(b.getText())));

			// Flashing gets up to 60 s before the success message must appear.
			JOptionPane done = awaitMessage(Loader.getMsgUpdateSuccess(), 60000);
			assertNotNull(done, dialogs());
			ProgramHarness.answer(done, JOptionPane.OK_OPTION);
			assertArrayEquals(Files.readAllBytes(data.resolve("bin/PssDealer/DisplayCD/displayV2.bin")),
					Files.readAllBytes(bike.dataFile.resolveSibling("bike.display.bin")));
		}
	}
}
