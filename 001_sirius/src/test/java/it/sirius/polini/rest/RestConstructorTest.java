/*
 * Logs in to the server returned by StandIns.server() and checks that restGetInfoConstructor,
 * given that token, returns the client code, business name and brand name of the server's
 * constructor record.
 */
package it.sirius.polini.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import it.sirius.StandIns;
import stubs.server.VendorServer;

/**
 * restGetInfoConstructor answers the vendor server's constructor record (stubs/data/constructor.json)
 * to a logged-in user.
 */
class RestConstructorTest {

	@Test
	void constructorRecordOfTheServer() throws Exception {
		VendorServer server = StandIns.server();
		try {
			String token = Rest.restLogin("manufacturer@example.com", "manufacturer-pass");
			assertNotNull(token);
			Constructor c = Rest.restGetInfoConstructor(token);
			assertEquals("C00007", c.clientCode);
			assertEquals("Example Bikes S.r.l.", c.businnessName);
			assertEquals("Example Bikes", c.brandName);
		} finally {
			// The server is stopped in finally, so it stops even when an assertion fails.
			server.stop();
		}
	}
}
