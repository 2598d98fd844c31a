package it.sirius.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import it.sirius.ProgramHarness;
import it.sirius.StandIns;
import it.sirius.ui.panels.ConnectPanel;
import it.sirius.ui.panels.interfaces.PanelInterface;
import stubs.server.VendorServer;

/**
 * A user of the vendor server logs in with "save email" ticked: the e-mail is written to
 * ~/Polini/pss.cfg, the token is stored and the Connect panel is shown (the server is given a
 * dealer record that is not expired, so the Connect panel keeps it).
 */
class LoginSuccessTest {

	private VendorServer server;

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
		VendorServer.setDealer(null);
		server.stop();
	}

	@Test
	void logsInAndMovesToConnect() throws Exception {
		Path home = DealerProgram.tempHome();
		server = StandIns.server();
		// The expiration lies far in the future, so the Connect panel keeps the dealer and does
		// not return to Login.
		VendorServer.setDealer("{\"Client code\": \"D00042\", \"Business name\": \"Example Cycles Service\","
				+ " \"Address\": \"Via Esempio 1\", \"Phone\": \"+39 06 0000000\", \"Referent\": \"Mario Rossi\","
				+ " \"Expiration date\": \"2099-12-31 23:59:59\"}");
		MainForm form = DealerProgram.start();
		assertNotNull(form, "window");

		DealerProgram.login(form, "dealer@example.com", "dealer-pass", true);
		// Login completes asynchronously; polls up to 20 seconds for the Connect panel.
		long end = System.currentTimeMillis() + 20000;
		PanelInterface shown = DealerProgram.shownPanel(form);
		while (!(shown instanceof ConnectPanel) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shown = DealerProgram.shownPanel(form);
		}
		assertTrue(shown instanceof ConnectPanel, String.valueOf(shown));
		assertNotNull(MainForm.TOKEN, "token");
		assertEquals("dealer@example.com", MainForm.CUSTOMER_EMAIL);
		// With "save email" ticked the file holds exactly the e-mail, nothing more.
		assertEquals("dealer@example.com", Files.readString(DealerProgram.configFile(home)));
	}
}
