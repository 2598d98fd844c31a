package it.sirius;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.server.VendorServer;

/** Updater/Updater.txt on the server holds the updater's own version: the check shows nothing. */
class VersionCheckCurrentTest {

	@AfterEach
	void release() {
		ProgramHarness.releaseExit();
	}

	@Test
	void sameVersionShowsNothing() throws Exception {
		VendorServer server = StandIns.server();
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				log.write(b);
				out.write(b);
			}
		}, true));
		try (StandIns.Device bike = StandIns.device()) {
			ProgramHarness.trapExit();
			Loader.main(new String[] { "--port", bike.port });
			UpdaterProbe.form();
			long end = System.currentTimeMillis() + 30000;
			while (!log.toString().contains("check version done.") && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertTrue(log.toString().contains("check version done."), "version checked");
			assertNull(UpdaterProbe.awaitMessage(Loader.messageBundle.getString("loader.update.new_version"), 2000),
					UpdaterProbe.dialogs());
		} finally {
			System.setOut(out);
			server.stop();
		}
	}
}
