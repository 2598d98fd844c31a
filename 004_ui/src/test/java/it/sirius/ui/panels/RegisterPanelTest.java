package it.sirius.ui.panels;

import static it.sirius.ui.panels.PanelTests.await;
import static it.sirius.ui.panels.PanelTests.expect;
import static it.sirius.ui.panels.PanelTests.find;
import static it.sirius.ui.panels.PanelTests.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import it.sirius.Loader;
import it.sirius.StandIns;
import it.sirius.data.DBValues;
import it.sirius.polini.rest.Rest;
import it.sirius.ui.MainForm;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.server.VendorServer;

/**
 * RegisterPanel as 004's MainForm builds it, with the drive unit stand-in on the serial line and
 * the vendor server stand-in behind Rest, logged in as the manufacturer.
 */
class RegisterPanelTest {

	/**
	 * Stopped in tearDown; it stays null when the headless assumption aborts setUp before it is
	 * set.
	 */
	private static VendorServer server;

	/**
	 * JUnit makes a new test instance for each method by default, so every test starts with an
	 * empty list.
	 */
	private final List<Object> panels = new ArrayList<>();

	@BeforeAll
	static void setUp() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs an X display (xvfb-run)");
		// With US grouping and decimal marks, the odometer shows as "1,523.4".
		Locale.setDefault(Locale.US);	// the odometer's format
		Loader.messageBundle = ResourceBundle.getBundle("messageBundle", Locale.ROOT);
		server = StandIns.server();
		MainForm.TOKEN = Rest.restLogin("manufacturer@example.com", "manufacturer-pass");
		MainForm.CUSTOMER_CODE = "D00042";
	}

	@AfterAll
	static void tearDown() {
		if (server != null)
			server.stop();
	}

	/** A new panel, with the battery serials ConnectPanel took from the unit. */
	private RegisterPanel panel(String battery1, String battery2) throws Exception {
		DBValues.Builder builder = new DBValues.Builder();
		builder.setSerialBat1(battery1);
		builder.setSerialBat2(battery2);
		// Set before the panel is built, where ConnectPanel leaves the values the panel reads.
		Loader.initialDBValues = builder.build();
		RegisterPanel[] panel = new RegisterPanel[1];
		// Built on the event thread; the one-element array carries the panel out of the lambda.
		SwingUtilities.invokeAndWait(() -> panel[0] = new RegisterPanel("PANEL_REGISTER", new JFrame()));
		// Records the new value of each switch, for example "PANEL_CONNECT" after a Yes to the
		// registered question.
		panel[0].addPropertyChangeListener("PANEL", e -> panels.add(e.getNewValue()));
		return panel[0];
	}

	private static CountDownLatch send(RegisterPanel panel) {
		// The latch opens only once doClick returns, which is after any modal dialog it opens is
		// answered, so expect must come before await.
		return start(() -> PanelTests.button(panel, "panel.register.button.send").doClick());
	}

	private static String text(String key) {
		return Loader.messageBundle.getString(key);
	}

	@Test
	void showsTheUnitData() throws Exception {
		// A motorSerialNumber of -1 must show as 4294967295, which is 2^32 − 1, the same 32 bits
		// read as unsigned.
		try (StandIns.Device unit = StandIns.device("motorSerialNumber=-1"); AutoCloseable line = PanelTests.plug(unit)) {
			RegisterPanel panel = panel("202310457", "-");
			await(start(panel::showData));
			// HWVer, FWVer, display firmware, km, motor serial (unsigned), batteries
			assertEquals(List.of(unit.get("HWVer"), unit.get("FWVer"), unit.get("displayFw"), "1,523.4", "4294967295", "202310457", "-"),
					shown(panel));
			// Showing the data alone switches no panel.
			assertTrue(panels.isEmpty());
		}
	}

	@Test
	void unitWithoutMotorSerialStillShowsTheBatteries() throws Exception {
		try (StandIns.Device unit = StandIns.device("motorSerialNumber="); AutoCloseable line = PanelTests.plug(unit)) {
			RegisterPanel panel = panel("202310457", "-");
			await(start(panel::showData));
			// Items 4 to 6 are the motor serial and the two batteries; the empty serial shows as
			// "".
			assertEquals(List.of("", "202310457", "-"), shown(panel).subList(4, 7));
		}
	}

	/** The texts the panel shows from the unit, top to bottom. */
	private static List<String> shown(RegisterPanel panel) {
		List<String> shown = new ArrayList<>();
		// Only labels at x 220 count, in the order find walks the panel.
		for (JLabel l : find(panel, JLabel.class))
			if (l.getX() == 220)
				shown.add(l.getText());
		return shown;
	}

	@Test
	void registeredMotorOffersToGoBack() throws Exception {
		// Sending and confirming motor 1001 first makes showData find it registered on the server.
		assertTrue(Rest.restSendData("1001", "D00042", "FRAME-1", "202310457", "2.04.00")
				&& Rest.restConfirmData("1001", "D00042", "FRAME-1", "202310457", "2.04.00"));
		try (StandIns.Device unit = StandIns.device("motorSerialNumber=1001"); AutoCloseable line = PanelTests.plug(unit)) {
			RegisterPanel panel = panel("202310457", "-");
			CountDownLatch done = start(panel::showData);
			// The bundle text's SSSSS and TTTTT take the motor serial and frame number.
			expect(text("panel.register.registered").replace("SSSSS", "1001").replace("TTTTT", "FRAME-1"), JOptionPane.YES_OPTION);
			await(done);
			assertEquals(List.of("PANEL_CONNECT"), panels);
		}
	}

	@Test
	void sendNeedsABatterySerialAndTheFrameNumber() throws Exception {
		try (StandIns.Device unit = StandIns.device("motorSerialNumber=1002"); AutoCloseable line = PanelTests.plug(unit)) {
			RegisterPanel panel = panel("-", "-");
			await(start(panel::showData));
			CountDownLatch done = send(panel);
			// Both batteries "-" give the battery message; the second panel has a battery but no
			// frame number.
			expect(text("panel.register.seriali_batteria"), JOptionPane.OK_OPTION);
			await(done);

			panel = panel("-", "202310457");
			await(start(panel::showData));
			done = send(panel);
			expect(text("panel.register.insert_telaio"), JOptionPane.OK_OPTION);
			await(done);
			assertNull(Rest.restGetData("1002"), "nothing sent");
		}
	}

	@Test
	void motorThatDoesNotEchoTheCodeIsNotUnlocked() throws Exception {
		// stub.keepOnWrite makes the unit acknowledge the motorUnlockCode write but keep 0, so the
		// code is not echoed and the panel reports motor_ko.
		try (StandIns.Device unit = StandIns.device("motorSerialNumber=1004", "motorUnlockCode=0",
				"stub.keepOnWrite=motorUnlockCode");
				AutoCloseable line = PanelTests.plug(unit)) {
			RegisterPanel panel = panel("202310457", "-");
			await(start(panel::showData));
			SwingUtilities.invokeAndWait(() -> find(panel, JTextField.class).get(0).setText("FRAME-4"));
			CountDownLatch done = send(panel);
			expect(text("tabs.stats.motor_ko"), JOptionPane.OK_OPTION);
			await(done);
			assertEquals("0", unit.get("motorUnlockCode"));
			assertTrue(panels.isEmpty());
		}
	}
}
