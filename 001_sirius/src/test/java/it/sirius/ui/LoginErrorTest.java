/*
 * Starts one program in @BeforeAll, shared by all three tests, with a temporary home and a running
 * server. Each test fills the login panel with one bad input, and expectError waits for the error
 * dialog, checks its text and type, dismisses it, and checks that no token was stored and that
 * Login is still the panel shown. The program therefore stays on Login for whichever test runs
 * next.
 */
package it.sirius.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import it.sirius.Loader;
import it.sirius.ProgramHarness;
import it.sirius.StandIns;
import it.sirius.ui.panels.LoginPanel;
import stubs.server.VendorServer;

/**
 * The login errors, each with its own message, on one running program: the panel stays on Login
 * and no token is stored.
 */
class LoginErrorTest {

	private static VendorServer server;
	private static Path home;
	private static MainForm form;

	@BeforeAll
	static void start() throws Exception {
		home = DealerProgram.tempHome();
		server = StandIns.server();
		form = DealerProgram.start();
		assertNotNull(form, "window");
	}

	@AfterAll
	static void stop() {
		ProgramHarness.releaseExit();
		server.stop();
	}

	/**
	 * Waits up to 20 s for the dialog, then requires the exact bundle text for key and
	 * ERROR_MESSAGE.
	 */
	private static void expectError(String key) throws Exception {
		JOptionPane pane = ProgramHarness.awaitDialog(20000);
		assertNotNull(pane, key);
		assertEquals(Loader.messageBundle.getString(key), pane.getMessage());
		assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType());
		ProgramHarness.answer(pane, JOptionPane.OK_OPTION);
		assertNull(MainForm.TOKEN);
		assertEquals(DealerProgram.loginPanel(form), DealerProgram.shownPanel(form));
	}

	@Test
	void invalidEmail() throws Exception {
		// The address has no at sign. Even with save ticked, pss.cfg must not exist afterwards, so
		// the e-mail is rejected before it is saved.
		DealerProgram.login(form, "dealer.example.com", "dealer-pass", true);
		expectError("panel.login.error.email");
		assertFalse(Files.exists(DealerProgram.configFile(home)));
	}

	/** "save email" unticked deletes the saved e-mail before the password is checked. */
	@Test
	void emptyPassword() throws Exception {
		// The e-mail is saved first, so that its deletion by the unticked box can be seen.
		Files.createDirectories(DealerProgram.configFile(home).getParent());
		Files.writeString(DealerProgram.configFile(home), "dealer@example.com");
		DealerProgram.login(form, "dealer@example.com", "", false);
		expectError("panel.login.error.password");
		assertFalse(Files.exists(DealerProgram.configFile(home)));
	}

	@Test
	void wrongCredentials() throws Exception {
		// The server rejects the password, which gives the login error rather than a format error.
		DealerProgram.login(form, "dealer@example.com", "wrong-pass", false);
		expectError("panel.login.error.login");
	}
}
