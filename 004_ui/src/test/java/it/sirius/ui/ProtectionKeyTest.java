package it.sirius.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import it.sirius.StandIns;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.VendorServer;

/**
 * The manufacturer program started as a user starts it (001's Loader, 004's classes first) finds no
 * protection key: it shows its key-missing message and, once that is acknowledged, exits.
 */
class ProtectionKeyTest {

	@Test
	void withoutKeyTheProgramShowsItsMessageAndExits(@TempDir Path home) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs an X display (xvfb-run)");
		// the server answers the welcome call, so the key message is the only dialog
		VendorServer server = StandIns.server();
		// The child needs the full test class path: the surefire property is read first, and
		// java.class.path only when that property is not set.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// user.home points at the empty temp dir, so the child starts with no files from the real
		// home. Its output goes to program.log so the failure message can point at it, and a full
		// pipe cannot stall the child.
		Process p = new ProcessBuilder(java, "-Dsirius.rest.url=" + server.getUrl(), "-Dsirius.base.url=" + server.getUrl(),
				"-Duser.home=" + home, "-cp", cp, "it.sirius.Loader")
				.redirectErrorStream(true).redirectOutput(home.resolve("program.log").toFile()).start();
		try {
			// the message is up when the key check's thread waits in its dialog
			String jcmd = Paths.get(System.getProperty("java.home"), "bin", "jcmd").toString();
			boolean shown = false;
			// At most 60 polls 500 ms apart, about 30 s in all. Polling stops early once the
			// dialog is seen or the child has exited.
			for (int i = 0; i < 60 && !shown && p.isAlive(); i++) {
				Thread.sleep(500);
				Process dump = new ProcessBuilder(jcmd, "" + p.pid(), "Thread.print").redirectErrorStream(true).start();
				String threads = new String(dump.getInputStream().readAllBytes());
				// Thread.print puts each thread's name in quotes, so [^"]* keeps the three frames
				// inside one thread's stack. The dialog must be the one shown by closeAndExit from
				// DataVerifier.run.
				shown = threads.matches("(?s).*JOptionPane\\.showMessageDialog[^\"]*MainForm\\.closeAndExit[^\"]*MainForm\\$DataVerifier\\.run.*");
			}
			assertTrue(shown, "key-missing message not shown; log in " + home.resolve("program.log"));

			// OK on the message (it is centred on the screen)
			Thread.sleep(1000);
			Robot robot = new Robot();
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			// The click gives the dialog focus, and Enter then presses its default button.
			robot.mouseMove(screen.width / 2, screen.height / 2);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			robot.keyPress(KeyEvent.VK_ENTER);
			robot.keyRelease(KeyEvent.VK_ENTER);
			assertTrue(p.waitFor(15, TimeUnit.SECONDS), "still running after the message");
			// Acknowledging the message must end the program normally, with exit code 0.
			assertEquals(0, p.exitValue());
		} finally {
			// This also runs after a failed assertion, so no child is left on the display. It has
			// no effect if the child has already exited.
			p.destroyForcibly();
			server.stop();
		}
	}
}
