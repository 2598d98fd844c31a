package it.sirius.ui.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import it.sirius.Loader;
import stubs.server.VendorServer;

/**
 * The Connect panel's dealer check after login: the stand-in's own dealer record is expired, and a
 * record whose date does not parse is refused too; both send the dealer back to the Login panel.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ConnectPanelDealerTest {

	@BeforeAll
	void start() throws Exception {
		DealerSession.start();
	}

	@AfterAll
	void stop() {
		DealerSession.stop();
	}

	@Test
	void expiredDealerGoesBackToLogin() throws Exception {
		VendorServer.setDealer(null);
		DealerSession.login();
		assertEquals(Loader.messageBundle.getString("panel.login.error.token.expired"), DealerSession.dialogMessage());
		// Both failures must end on the Login panel.
		DealerSession.awaitPanel("PANEL_LOGIN");
	}

	@Test
	void unreadableDateGoesBackToLogin() throws Exception {
		// Same record with the date in another format, so it fails on parsing rather than on
		// expiry.
		VendorServer.setDealer(DealerSession.VALID_DEALER.replace("2099-12-31 23:59:59", "31/12/2099"));
		DealerSession.login();
		assertEquals(Loader.messageBundle.getString("panel.login.error.token.expired_date_format"), DealerSession.dialogMessage());
		DealerSession.awaitPanel("PANEL_LOGIN");
	}
}
