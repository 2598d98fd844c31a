package it.sirius;

import static it.sirius.ui.LoaderWindow.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.ui.DisplayHelpForm;
import it.sirius.ui.DisplayRecoveryForm;
import it.sirius.ui.LoaderWindow;
import stubs.server.VendorServer;

/**
 * Recovery > Display: Yes without a family shows the "select a family" warning and keeps the
 * dialog; family 2 shows its help image beside it; Yes then writes displayFamily and flashes the
 * family's image (displayV2.bin) although the display is current.
 */
class DisplayRecoveryTest {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void recoveryFlashesTheChosenFamily() throws Exception {
		VendorServer server = StandIns.server();
		// displayFamily starts at 1, so reading "2" afterwards proves the chosen family was
		// written. displayFw is already current.
		try (StandIns.Device bike = StandIns.device("displayFamily=1", "displayFw=2.05.00")) {
			LoaderWindow w = LoaderWindow.start("--port", bike.port);
			JMenuItem recovery = w.menuItem(text("loader.menu.options.recovery.display"));
			AbstractButton upload = w.button(text("loader.button_update"));
			assertTrue(await(() -> upload.isEnabled() && recovery.isVisible(), 30000), "recovery offered");

			click(recovery);
			await(() -> window(DisplayRecoveryForm.class) != null, 10000);
			DisplayRecoveryForm dialog = window(DisplayRecoveryForm.class);
			assertNotNull(dialog, "family dialog");
			JButton yes = find(dialog, JButton.class, b -> text("loader.yes").equals(b.getText()));
			click(yes);
			JOptionPane warning = awaitMessage(text("loader.display.family.select"), 10000);
			assertNotNull(warning, dialogs());
			ProgramHarness.answer(warning, JOptionPane.OK_OPTION);
			// Dismissing the warning must not close the family dialog.
			assertTrue(dialog.isShowing(), "dialog kept");

			@SuppressWarnings("unchecked")
			JComboBox<String> family = find(dialog.getContentPane(), JComboBox.class, c -> true);
			// The selection is changed on the event thread. Index 2 is the family later expected
			// as "2" and as displayV2.bin.
			SwingUtilities.invokeLater(() -> family.setSelectedIndex(2));
			await(() -> window(DisplayHelpForm.class) != null, 10000);
			DisplayHelpForm help = window(DisplayHelpForm.class);
			assertNotNull(help, "help image");
			assertNotNull(find(help.getContentPane(), JLabel.class, l -> true).getIcon());
			// DisplayHelpForm places itself 10 px right of the parent frame.
			assertTrue(help.getX() >= w.frame.getX() + w.frame.getWidth(), "beside the window");

			// The same Yes button, now with a family chosen, starts the flash.
			click(yes);
			JOptionPane done = awaitMessage(Loader.getMsgUpdateSuccess(), 60000);
			assertNotNull(done, dialogs());
			ProgramHarness.answer(done, JOptionPane.OK_OPTION);

			assertEquals("2", bike.get("displayFamily"));
			assertArrayEquals(Files.readAllBytes(StandIns.serverData.resolve("bin/PssDealer/DisplayCD/displayV2.bin")),
					Files.readAllBytes(bike.dataFile.resolveSibling("bike.display.bin")));
		} finally {
			server.stop();
		}
	}
}
