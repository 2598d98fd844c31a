package it.sirius.ui.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Desktop;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import it.sirius.Loader;
import it.sirius.StandIns;
import it.sirius.polini.rest.Rest;
import stubs.server.VendorServer;

/**
 * The Manager panel after Connect and the updater's Next: the bike as read from the device and the
 * server, the settings written to the device with its answer, the report, and Back through the
 * updater (its Back, exit code 1000) to the Connect panel.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ManagerPanelTest {

	/**
	 * Acknowledgement shown after a light or time write, compared literally rather than through
	 * the message bundle.
	 */
	private static final String WRITTEN = "dato aggiornato";

	private StandIns.Device device;
	/**
	 * Kept as ManagerPanel so its getters can be called.
	 */
	private ManagerPanel manager;

	@BeforeAll
	void start() throws Exception {
		device = StandIns.device();
		DealerSession.start();
		// The same steps as toManager, split so the bike can be registered between login and
		// connect.
		VendorServer.setDealer(DealerSession.VALID_DEALER);
		DealerSession.login();
		DealerSession.awaitPanel("PANEL_CONNECT");
		// the bike registered with its frame number, as the registration panel sends it
		assertTrue(Rest.restSendData("958123456", "D00042", "FRAME-0001", "202310457", "-"));
		assertTrue(Rest.restConfirmData("958123456", "D00042", "FRAME-0001", "202310457", "-"));
		manager = (ManagerPanel) DealerSession.connect();
	}

	@AfterAll
	void stop() throws Exception {
		DealerSession.stop();
		device.close();
	}

	@Test
	@Order(1)
	void showsTheBike() {
		assertEquals("Mtb front", manager.getTypeBike());
		assertEquals("FRAME-0001", manager.getNrTelaio());
		assertEquals("25Km/h", manager.getVelocityMax());
		assertEquals("1523.40", manager.getKmTot());
		assertEquals("MX+ 36V", manager.getTypeMotor());
		assertEquals("4.60.00", manager.getFirmwareMotor());
		assertEquals("958123456", manager.getSerialMotor());
		assertEquals("1.10.02.00", manager.getBleCoreMotor());
		assertEquals("1.02.00", manager.getBleAppMotor());
		assertEquals("TFT V2", manager.getTypeDisplay());
		assertEquals("2.04.00", manager.getFirmwareDisplay());
		assertEquals("PO500 36V", manager.getTypeBattery());
		assertEquals("(38,2V)", manager.getVoltageBattery());
		assertEquals("202310457", manager.getSerialBattery());
		assertEquals("12V", manager.getVoltageLights());
		assertEquals("Yes", manager.getStateLights());
		assertEquals("2200", manager.getWheelCircumference());
		assertEquals("200", manager.getTimeCutOff());
		assertEquals("10", manager.getTimeShutdown());
		// against the server's versions: motor 4.65.02, display 2.05.00, BLE core 1.10.02.00, app 1.03.00
		assertEquals("NO", manager.getIsUpdatedMotor());
		assertEquals("NO", manager.getIsUpdatedDisplay());
		assertEquals("SI", manager.getIsUpdatedBleCore());
		assertEquals("NO", manager.getIsUpdatedBleApp());
	}

	@Test
	@Order(2)
	void lightsAreWritten() throws Exception {
		// click uses invokeLater because the write shows a modal dialog; dialogMessage closes it
		// with OK before the next step.
		DealerSession.click(DealerSession.find(manager, JRadioButton.class, b -> b.getText().equals("6V")));
		assertEquals(WRITTEN, DealerSession.dialogMessage());
		// 6V is stored as light_6_12 = 0, and lights No as lightPresent = 0.
		assertEquals("0", device.get("light_6_12"));

		String no = Loader.messageBundle.getString("tabs.bike.light_no");
		DealerSession.click(DealerSession.find(manager, JRadioButton.class, b -> b.getText().equals(no)));
		assertEquals(WRITTEN, DealerSession.dialogMessage());
		assertEquals("0", device.get("lightPresent"));
		assertEquals("6V", manager.getVoltageLights());
		assertEquals("No", manager.getStateLights());
	}

	@Test
	@Order(3)
	void circumferenceIsWritten() throws Exception {
		// The first JSlider found, depth first.
		JSlider slider = DealerSession.find(manager, JSlider.class, s -> true);
		// -4 half-percent steps: 2 % less than the manufacturer's 2200 mm
		SwingUtilities.invokeLater(() -> slider.setValue(-4));
		assertEquals(Loader.messageBundle.getString("loader.message.write_ok"), DealerSession.dialogMessage());
		// 2 % of 2200 is 44, and 2200 - 44 = 2156.
		assertEquals("2156", device.get("circonferenza[mm]"));
		assertEquals("2156", manager.getWheelCircumference());
	}

	@Test
	@Order(4)
	void timesAreWritten() throws Exception {
		// Found by its current text and kept, since after 300 is written it can no longer be found
		// as "200".
		JTextField cutOff = DealerSession.find(manager, JTextField.class, f -> f.getText().equals("200"));
		enter(cutOff, "300", WRITTEN);
		assertEquals("300", device.get("PAR_ExtCutTime"));
		// Depth-first lookup by text: it takes the first field that reads "10".
		enter(DealerSession.find(manager, JTextField.class, f -> f.getText().equals("10")), "15", WRITTEN);
		assertEquals("15", device.get("batteryTimeout[min]"));
		// the unit's variable holds a number: a text is not acknowledged
		enter(cutOff, "abc", "errore: dato non aggiornato");
		assertEquals("300", device.get("PAR_ExtCutTime"));
	}

	/**
	 * Sets the text and fires the field's action in one event-thread task, as typing and Enter
	 * would; the resulting dialog is then read and closed.
	 */
	private void enter(JTextField field, String text, String message) throws Exception {
		SwingUtilities.invokeLater(() -> {
			field.setText(text);
			field.postActionEvent();
		});
		assertEquals(message, DealerSession.dialogMessage());
	}

	@Test
	@Order(5)
	void reportIsWritten() throws Exception {
		// home is the temporary user.home that DealerSession.start set.
		Path dir = DealerSession.home.resolve("VelaDealerSoftware");
		DealerSession.click(DealerSession.button(manager, "tabs.bike.stampa"));
		// With a BROWSE-capable desktop, it polls up to 600 × 100 ms = 60 s for report.pdf;
		// otherwise the failure dialog comes after the PDF, so the files are read once it closes.
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			for (int i = 0; i < 600 && !Files.exists(dir.resolve("report.pdf")); i++) {
				Thread.sleep(100);
			}
		} else {
			// no desktop handler to open the PDF: the program's own failure message, after the PDF
			assertEquals("non è stato possibile creare il report", DealerSession.dialogMessage());
		}

		String page1 = Files.readString(dir.resolve("stampa_report_placeholders_page_1.html"), StandardCharsets.UTF_8);
		String page2 = Files.readString(dir.resolve("stampa_report_placeholders_page_2.html"), StandardCharsets.UTF_8);
		for (String page : new String[] { page1, page2 }) {
			// Every ${ and #{ placeholder must have been replaced on both pages.
			assertFalse(page.contains("${"), page);
			assertFalse(page.contains("#{"), page);
		}
		assertTrue(page1.contains("<td>FRAME-0001</td>"), page1);
		assertTrue(page1.contains("<td>MX+ 36V</td>"), page1);
		assertTrue(page1.contains("<td>200 ms</td>"), page1);
		assertTrue(page2.contains("<td>(38,2V)</td>"), page2);
		assertTrue(Files.size(dir.resolve("istogramma.png")) > 0);
		String pdf = new String(Files.readAllBytes(dir.resolve("report.pdf")), StandardCharsets.ISO_8859_1);
		assertTrue(pdf.startsWith("%PDF"));
		// The lookahead excludes /Pages, so only page objects are counted: exactly 2.
		assertEquals(2, Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(pdf).results().count());
	}

	@Test
	@Order(6)
	void backLaunchesUpdaterAndItsBackShowsConnect() throws Exception {
		System.setProperty(DealerSession.EXIT_PROPERTY, "1000");
		DealerSession.click(DealerSession.button(manager, "tabs.bike.indietro"));
		DealerSession.awaitPanel("PANEL_CONNECT");
		// The second wait checks that Connect is still shown once the event thread has finished
		// the queued work.
		DealerSession.idle();
		DealerSession.awaitPanel("PANEL_CONNECT");
		assertTrue(Loader.getMainForm().isVisible());
	}
}
