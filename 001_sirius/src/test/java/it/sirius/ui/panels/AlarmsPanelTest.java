/*
 * Opens the Alarms panel once in @BeforeAll; the PER_CLASS lifecycle lets that method be
 * non-static and keep the device and panel in fields. The tests must run in Order 1, 2, 3, because
 * the confirmed reset in test 3 erases the table that tests 1 and 2 read. texts() collects the
 * text of every JTextField in the panel, depth-first in getComponents order, and each assertion
 * compares that list with the expected messages.
 */
package it.sirius.ui.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import it.sirius.Loader;
import it.sirius.ProgramHarness;
import it.sirius.StandIns;
import it.sirius.ui.panels.interfaces.PanelInterface;

/**
 * The Alarms panel (Manager > Alarms) on a bike whose alarm table holds 3, 7, 0, 5, 99 (unknown),
 * 0, 0, 0: the codes shown as their messages; Reset refused changes nothing, Reset confirmed
 * erases the table on the device and shows it cleared.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AlarmsPanelTest {

	private StandIns.Device device;
	private PanelInterface alarms;

	@BeforeAll
	void start() throws Exception {
		// Overrides slot 4 with 99, a code that has no message of its own; the other slots keep
		// the device's default values.
		device = StandIns.device("al.tab[4]=99");
		DealerSession.start();
		PanelInterface manager = DealerSession.toManager();
		DealerSession.click(DealerSession.button(manager, "tabs.bike.allarmi"));
		alarms = DealerSession.awaitPanel("PANEL_ALARMS");
		DealerSession.idle();
	}

	@AfterAll
	void stop() throws Exception {
		DealerSession.stop();
		device.close();
	}

	@Test
	@Order(1)
	void showsCodesAsMessages() {
		// A known code is shown as the bare alarm_<code> message, while code 99 is shown as "99 -
		// " followed by the alarm_unknow message.
		assertEquals(Arrays.asList(alarm(3), alarm(7), alarm(0), alarm(5),
				"99 - " + Loader.messageBundle.getString("alarm_unknow"), alarm(0), alarm(0), alarm(0)), texts());
	}

	@Test
	@Order(2)
	void refusedResetChangesNothing() throws Exception {
		List<String> before = texts();
		answerReset(JOptionPane.NO_OPTION);
		// Answering NO must send no al.erase to the device, leave slot 0 at 3 and leave the panel
		// text unchanged.
		assertFalse(device.writes().contains("al.erase"));
		assertEquals("3", device.get("al.tab[0]"));
		assertEquals(before, texts());
	}

	@Test
	@Order(3)
	void confirmedResetClearsTheTable() throws Exception {
		answerReset(JOptionPane.YES_OPTION);
		// The whole write log equals the single erase command, which also shows that the refused
		// reset in test 2 wrote nothing.
		assertEquals("al.erase=1\n", device.writes());
		for (int i = 0; i < 8; i++) {
			assertEquals("0", device.get("al.tab[" + i + "]"));
		}
		// After the erase all 8 slots hold 0, so the panel shows the alarm_0 message 8 times.
		assertEquals(Collections.nCopies(8, alarm(0)), texts());
	}

	/**
	 * Clicks Reset, waits up to 10 s for the confirmation, checks its text, answers with option,
	 * then waits for the session to go idle.
	 */
	private void answerReset(int option) throws Exception {
		DealerSession.click(DealerSession.button(alarms, "tabs.alarms.reset"));
		JOptionPane pane = ProgramHarness.awaitDialog(10000);
		assertEquals(Loader.messageBundle.getString("tabs.alarms.confirm"), pane.getMessage());
		ProgramHarness.answer(pane, option);
		DealerSession.idle();
	}

	private static String alarm(int code) {
		return Loader.messageBundle.getString("alarm_" + code);
	}

	private List<String> texts() {
		List<String> texts = new ArrayList<>();
		collect(alarms, texts);
		return texts;
	}

	private static void collect(Container c, List<String> texts) {
		for (Component child : c.getComponents()) {
			// A JTextField is itself a Container, so it is matched first and its children are
			// never walked.
			if (child instanceof JTextField) {
				texts.add(((JTextField) child).getText());
			} else if (child instanceof Container) {
				collect((Container) child, texts);
			}
		}
	}
}
