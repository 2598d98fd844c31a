package it.sirius;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.ui.DisplayHelpForm;
import it.sirius.ui.DisplayRecoveryForm;
import it.sirius.ui.LoaderForm;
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
		try (StandIns.Device bike = StandIns.device("displayFamily=1", "displayFw=2.05.00")) {
			ProgramHarness.trapExit();
			Loader.main(new String[] { "--port", bike.port });
			LoaderForm form = UpdaterProbe.form();
			JCheckBoxMenuItem recovery = UpdaterProbe.field(form, "menuItemRecoveryDisplay");
			JButton upload = UpdaterProbe.field(form, "btnUpload");
			assertTrue(UpdaterProbe.waitFor(() -> upload.isEnabled() && recovery.isVisible(), 30000), "recovery offered");

			UpdaterProbe.click(recovery);
			DisplayRecoveryForm dialog = UpdaterProbe.awaitWindow(DisplayRecoveryForm.class);
			assertNotNull(dialog, "family dialog");
			JButton yes = UpdaterProbe.button(dialog, Loader.messageBundle.getString("loader.yes"));
			UpdaterProbe.click(yes);
			JOptionPane warning = UpdaterProbe.awaitMessage(Loader.messageBundle.getString("loader.display.family.select"), 10000);
			assertNotNull(warning, UpdaterProbe.dialogs());
			ProgramHarness.answer(warning, JOptionPane.OK_OPTION);
			assertTrue(dialog.isShowing(), "dialog kept");

			@SuppressWarnings("unchecked")
			JComboBox<String> family = UpdaterProbe.find(dialog.getContentPane(), JComboBox.class);
			SwingUtilities.invokeLater(() -> family.setSelectedIndex(2));
			DisplayHelpForm help = UpdaterProbe.awaitWindow(DisplayHelpForm.class);
			assertNotNull(help, "help image");
			assertNotNull(UpdaterProbe.find(help.getContentPane(), JLabel.class).getIcon());
			assertTrue(help.getX() >= form.getX() + form.getWidth(), "beside the window");

			UpdaterProbe.click(yes);
			JOptionPane done = UpdaterProbe.awaitMessage(Loader.getMsgUpdateSuccess(), 60000);
			assertNotNull(done, UpdaterProbe.dialogs());
			ProgramHarness.answer(done, JOptionPane.OK_OPTION);

			assertEquals("2", bike.get("displayFamily"));
			assertArrayEquals(Files.readAllBytes(StandIns.serverData.resolve("bin/PssDealer/DisplayCD/displayV2.bin")),
					Files.readAllBytes(bike.dataFile.resolveSibling("bike.display.bin")));
		} finally {
			server.stop();
		}
	}
}
