/*
 * Tests ConfigurePanel inside a bare JFrame, with MainForm.menuFile created first because the
 * panel's Open and Save work through that menu. Device tests plug a StandIns device onto the
 * serial line with PanelTests.plug and fill the panel through showData. They then change fields
 * and answer the dialogs the panel raises, while long actions run through start and are awaited on
 * their latch. The file tests save and reopen settings through the File menu and the chooser.
 * Controls are found by type and picked by index, so every index depends on the order in which the
 * panel adds them.
 */
package it.sirius.ui.panels;

import static it.sirius.ui.panels.PanelTests.await;
import static it.sirius.ui.panels.PanelTests.choose;
import static it.sirius.ui.panels.PanelTests.expect;
import static it.sirius.ui.panels.PanelTests.find;
import static it.sirius.ui.panels.PanelTests.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import it.sirius.Loader;
import it.sirius.StandIns;
import it.sirius.ui.MainForm;
import it.sirius.utils.Utils;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ConfigurePanel as 004's MainForm builds it (File menu first, then the panel), with the drive unit
 * stand-in on the serial line where a job reads or writes the unit. Fields in the order the panel
 * adds them: texts wheel, cut-off time; radios lights yes/no/always, 6 V/12 V, lock mapping
 * yes/no; combos bike type, shutdown time.
 */
class ConfigurePanelTest {

	@TempDir
	static Path home;

	/** The led icon before any read: a changed value. */
	private Icon orange;

	/**
	 * The whole class is skipped without a display; the bundle is loaded in Locale.ROOT so that
	 * expected texts match what the panel shows.
	 */
	@BeforeAll
	static void setUp() {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs an X display (xvfb-run)");
		System.setProperty("user.home", home.toString());	// the file chooser opens in <user.home>/Acme
		Loader.messageBundle = ResourceBundle.getBundle("messageBundle", Locale.ROOT);
	}

	/**
	 * The one-element array carries the panel out of the event-thread lambda; the menu must exist
	 * before the constructor runs, and the led icon is taken before any data is shown.
	 */
	private ConfigurePanel newPanel() throws Exception {
		ConfigurePanel[] panel = new ConfigurePanel[1];
		SwingUtilities.invokeAndWait(() -> {
			MainForm.menuFile = new JMenu("File");
			panel[0] = new ConfigurePanel("PANEL_CONFIG", new JFrame());
		});
		orange = leds(panel[0]).get(0).getIcon();
		return panel[0];
	}

	/** A new panel filled by showData from the unit. */
	private ConfigurePanel shown() throws Exception {
		ConfigurePanel panel = newPanel();
		// start runs showData away from the test thread and await blocks on its latch, so the
		// fields are filled before the test reads them.
		await(start(panel::showData));
		return panel;
	}

	/** Open (0) or Save (1) of the File menu, then the file in the chooser. */
	private static CountDownLatch menu(int item, File file) throws Exception {
		// The click goes through start so the test thread stays free to drive the chooser the
		// click opens; the returned latch ends with the whole action.
		CountDownLatch done = start(() -> MainForm.menuFile.getItem(item).doClick());
		choose(file);
		return done;
	}

	private static void type(JTextField field, String text) {
		// setText alone fires no action; postActionEvent does, as Enter would, so the panel's
		// range checks run.
		field.setText(text);
		field.postActionEvent();
	}

	/** wheel, lights, light voltage, cut-off time, bike type, lock mapping, shutdown */
	private static List<JLabel> leds(ConfigurePanel panel) {
		// Leds are the labels at x = 450, kept in panel order, so index 0 is the wheel led and
		// index 1 the lights led.
		List<JLabel> leds = new ArrayList<>();
		for (JLabel l : find(panel, JLabel.class))
			if (l.getX() == 450)
				leds.add(l);
		return leds;
	}

	@Test
	void changedFieldTurnsItsLedOrange() throws Exception {
		// The device reports lights as 1, so clicking radio 1 (lights: no) makes the field differ
		// from the value read.
		try (StandIns.Device unit = StandIns.device("lightPresent=1"); AutoCloseable line = PanelTests.plug(unit)) {
			ConfigurePanel panel = shown();
			SwingUtilities.invokeAndWait(() -> find(panel, JRadioButton.class).get(1).doClick());	// lights: no
			assertSame(orange, leds(panel).get(1).getIcon());
			// The wheel led is no longer the orange icon after showData, so only the changed field
			// turns orange.
			assertNotSame(orange, leds(panel).get(0).getIcon());
		}
	}

	@Test
	void outOfRangeValuesAreRefused() throws Exception {
		// Both start values are in range, so each refused entry can be checked to fall back to
		// them.
		try (StandIns.Device unit = StandIns.device("circCostruttore[mm]=2200", "PAR_ExtCutTime=200");
				AutoCloseable line = PanelTests.plug(unit)) {
			ConfigurePanel panel = shown();
			var texts = find(panel, JTextField.class);

			CountDownLatch done = start(() -> type(texts.get(0), "3000"));
			// ~MIN~ and ~MAX~ are filled with 1800 and 2500; 3000 is above the maximum, so the
			// field returns to 2200.
			expect(Loader.messageBundle.getString("tabs.bike.wrong_circ_range").replace("~MIN~", "1800").replace("~MAX~", "2500"),
					JOptionPane.OK_OPTION);
			await(done);
			assertEquals("2200", texts.get(0).getText());

			done = start(() -> type(texts.get(1), "600"));
			// 600 exceeds 500, so the message ends with " 0 -> 500" and the field returns to 200.
			expect(Loader.messageBundle.getString("tabs.bike.wrong_brk_time") + " 0 -> 500", JOptionPane.OK_OPTION);
			await(done);
			assertEquals("200", texts.get(1).getText());
		}
	}

	@Test
	void failedWriteStaysOnConfigure() throws Exception {
		// lights set to a value the panel does not offer: its empty write gets no acknowledgement
		try (StandIns.Device unit = StandIns.device("lightPresent=3"); AutoCloseable line = PanelTests.plug(unit)) {
			ConfigurePanel panel = shown();
			List<Object> panels = new ArrayList<>();
			panel.addPropertyChangeListener("PANEL", e -> panels.add(e.getNewValue()));
			CountDownLatch done = start(() -> PanelTests.button(panel, "panel.configure.button.next").doClick());
			// YES to the modify question leads to the write, which gets no acknowledgement, so
			// write_ko follows.
			expect(Loader.messageBundle.getString("panel.configure.modify_no"), JOptionPane.YES_OPTION);
			expect(Loader.messageBundle.getString("loader.message.write_ko"), JOptionPane.OK_OPTION);
			await(done);
			// No PANEL property change was fired, so the panel did not move on after the failed
			// write.
			assertTrue(panels.isEmpty());
		}
	}

	@Test
	void savedFileOpensBack(@TempDir Path dir) throws Exception {
		// No device here: every value is set by hand before saving.
		ConfigurePanel panel = newPanel();
		var texts = find(panel, JTextField.class);
		var radios = find(panel, JRadioButton.class);
		var combos = find(panel, JComboBox.class);
		// Radio 0 is lights yes, 4 is 12 V, 5 is lock mapping yes; combo 0 is bike type at index 2
		// and combo 1 is shutdown 15.
		SwingUtilities.invokeAndWait(() -> {
			type(texts.get(0), "2100");
			radios.get(0).doClick();
			radios.get(4).doClick();
			type(texts.get(1), "120");
			combos.get(0).setSelectedIndex(2);
			radios.get(5).doClick();
			combos.get(1).setSelectedItem("15");
		});

		// Save is item 1; the chooser gets the name cfg and the file is expected as cfg.bin.
		CountDownLatch done = menu(1, dir.resolve("cfg").toFile());
		expect(Loader.messageBundle.getString("loader.message.file_ok"), JOptionPane.OK_OPTION);
		await(done);
		File file = dir.resolve("cfg.bin").toFile();
		// Read as ISO-8859-1, the file must not show the header text in plain form.
		assertFalse(Files.readString(file.toPath(), StandardCharsets.ISO_8859_1).contains("ACME_SERVICE_SOFTWARE"));

		// Every control is moved to another value, so the open below must restore each one to be
		// seen as passing.
		SwingUtilities.invokeAndWait(() -> {
			type(texts.get(0), "1900");
			radios.get(1).doClick();
			radios.get(3).doClick();
			type(texts.get(1), "300");
			combos.get(0).setSelectedIndex(5);
			radios.get(6).doClick();
			combos.get(1).setSelectedItem("40");
		});
		// Open is item 0; await returns once loading has ended.
		await(menu(0, file));

		assertEquals("2100", texts.get(0).getText());
		assertTrue(radios.get(0).isSelected() && !radios.get(1).isSelected());
		assertTrue(radios.get(4).isSelected() && !radios.get(3).isSelected());
		assertEquals("120", texts.get(1).getText());
		assertEquals(2, combos.get(0).getSelectedIndex());
		assertTrue(radios.get(5).isSelected() && !radios.get(6).isSelected());
		assertEquals("15", combos.get(1).getSelectedItem());
	}

	@Test
	void fileWithoutHeaderIsRefused(@TempDir Path dir) throws Exception {
		File file = dir.resolve("other.bin").toFile();
		try (FileWriter fw = new FileWriter(file)) {
			// Encoded with Utils.cryptDecrypt but headed OTHER_SOFTWARE, so it is the header that
			// the panel must refuse.
			fw.write(Utils.cryptDecrypt("OTHER_SOFTWARE\ncircCostruttore[mm]=2300\n".getBytes()));
		}
		ConfigurePanel panel = newPanel();

		CountDownLatch done = menu(0, file);
		expect(Loader.messageBundle.getString("loader.file.invalid"), JOptionPane.OK_OPTION);
		await(done);
		// The wheel field is still empty: nothing from the refused file was loaded.
		assertEquals("", find(panel, JTextField.class).get(0).getText());
	}
}
