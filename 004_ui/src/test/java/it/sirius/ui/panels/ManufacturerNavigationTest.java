package it.sirius.ui.panels;

import static it.sirius.ui.panels.DealerSession.awaitPanel;
import static it.sirius.ui.panels.DealerSession.button;
import static it.sirius.ui.panels.DealerSession.click;
import static it.sirius.ui.panels.DealerSession.dialogMessage;
import static it.sirius.ui.panels.DealerSession.idle;
import static it.sirius.ui.panels.PanelTests.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import it.sirius.ProgramHarness;
import it.sirius.StandIns;
import it.sirius.polini.rest.Rest;
import it.sirius.ui.MainForm;
import it.sirius.ui.panels.interfaces.PanelInterface;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.server.VendorServer;

/**
 * The manufacturer program as it.sirius.Loader starts it (004's MainForm), behind its protection
 * key: the key check refuses and the program's exit is trapped, then the test gives the server a
 * customer record that is not expired. Login, Connect, the updater's Next, Configure (filled from
 * the unit), Register and back, as its MainForm switches them.
 */
class ManufacturerNavigationTest {

	/**
	 * This runs after a failure or a failed assumption too, so it can come before
	 * DealerSession.start() has run.
	 */
	@AfterEach
	void stop() {
		DealerSession.stop();
	}

	/** From Connect, the updater's Next: the Configure panel, once Connect's work is done. */
	private static ConfigurePanel update(PanelInterface connect) throws Exception {
		click(button(connect, "panel.connect.button.connect"));
		// The cast fails with ClassCastException if PANEL_CONFIG is not a ConfigurePanel.
		ConfigurePanel config = (ConfigurePanel) awaitPanel("PANEL_CONFIG");
		// This waits with idle() before returning, so callers read the fields only after Connect's
		// work has filled them.
		idle();
		return config;
	}

	/** Presses the button of the panel labelled with key, and answers Yes to the question it asks. */
	private static void confirm(PanelInterface panel, String key) throws Exception {
		click(button(panel, key));
		// Exactly one dialog is expected after the click; a second one would be left open.
		dialogMessage();
	}

	@Test
	void afterTheUpdateConfigureThenRegisterThenBackToConnect() throws Exception {
		// A headless run skips the test instead of failing it.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs an X display (xvfb-run)");
		// These values are checked on Configure below: 2150.0 shows as "2150", and lockMapping=1
		// with countryRestrictions=2 shows as disabled radios.
		try (StandIns.Device unit = StandIns.device("countryRestrictions=2", "circCostruttore[mm]=2150.0", "lightPresent=2",
				"light_6_12=0", "PAR_ExtCutTime=80", "bikeType=3", "lockMapping=1", "batteryTimeout[min]=20",
				"motorSerialNumber=1003")) {
			DealerSession.start();
			// the key check refuses: its message, then the program's exit (trapped)
			dialogMessage();
			// The refusal must end the program with exit code 0 within 5000 ms.
			assertEquals(0, ProgramHarness.awaitExit(5000));

			// The dealer record is set only after the refused key check, so it plays no part in
			// that check.
			VendorServer.setDealer(DealerSession.VALID_DEALER);
			DealerSession.login("manufacturer@example.com", "manufacturer-pass");
			PanelInterface connect = awaitPanel("PANEL_CONNECT");
			idle();
			System.setProperty(DealerSession.EXIT_PROPERTY, "2000");

			// Configure, filled from the unit, with its File menu items in the window's menu
			ConfigurePanel config = update(connect);
			var texts = find(config, JTextField.class);
			var radios = find(config, JRadioButton.class);
			var combos = find(config, JComboBox.class);
			// The unit's "2150.0" is shown without decimals.
			assertEquals("2150", texts.get(0).getText());
			assertTrue(radios.get(2).isSelected() && radios.get(3).isSelected() && radios.get(5).isSelected());
			// Radio and field indexes follow the depth-first order of find(), so any layout change
			// moves them.
			assertFalse(radios.get(5).isEnabled() || radios.get(6).isEnabled(), "lock mapping is fixed in region 2");
			assertEquals("80", texts.get(1).getText());
			assertEquals(3, combos.get(0).getSelectedIndex());
			assertEquals("20", combos.get(1).getSelectedItem());
			assertEquals(3, MainForm.menuFile.getItemCount());

			// Next writes the values and shows Register; Register's Back, then Configure's Back: Connect
			SwingUtilities.invokeAndWait(() -> {
				// This runs on the event thread; postActionEvent commits the text as Enter would.
				texts.get(0).setText("2100");
				texts.get(0).postActionEvent();
				// Index 4 is what gives bikeType=4 below.
				combos.get(0).setSelectedIndex(4);
			});
			confirm(config, "panel.configure.button.next");
			PanelInterface register = awaitPanel("PANEL_REGISTER");
			// Next also writes circonferenza, corona and pignonePiccolo, which the test never set.
			// Each check compares name=value, so a failure shows both sides.
			for (String w : List.of("circCostruttore[mm]=2100", "circonferenza[mm]=2100", "lightPresent=2", "light_6_12=0",
					"PAR_ExtCutTime=80", "bikeType=4", "corona=34", "pignonePiccolo=10", "lockMapping=1", "batteryTimeout[min]=20"))
				assertEquals(w, w.substring(0, w.indexOf('=') + 1) + unit.get(w.substring(0, w.indexOf('='))));
			click(button(register, "panel.register.button.back"));
			awaitPanel("PANEL_CONFIG");
			idle();
			// The same ConfigurePanel instance is reused, so its Back button is looked up on the
			// panel found earlier.
			click(button(config, "panel.configure.button.back"));
			connect = awaitPanel("PANEL_CONNECT");
			idle();

			// once more: Configure's Next, then Register's send and confirm lead back to Connect
			confirm(update(connect), "panel.configure.button.next");
			register = awaitPanel("PANEL_REGISTER");
			idle();
			find(register, JTextField.class).get(0).setText("FRAME-3");
			confirm(register, "panel.register.button.send");
			awaitPanel("PANEL_CONNECT");
			// The frame number is stored on the server under motor serial 1003.
			assertEquals("FRAME-3", Rest.restGetData("1003"));
			// Send writes motorUnlockCode to the unit; a unit that keeps 0 is tested in
			// RegisterPanelTest.
			assertNotEquals("0", unit.get("motorUnlockCode"));
			JSONObject registration = new JSONObject(Files.readString(DealerSession.server.getRegistrationsFile())).getJSONObject("1003");
			assertEquals("Mario Rossi", registration.getJSONObject("fields").getString("referent"));
		}
	}
}
