package it.sirius.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher runs a real child JVM: a one-class jar standing in for the updater, which exits
 * with the code given in sirius.test.exit (a sirius.* property, so it must be passed on) when
 * it gets the dealer launch arguments, and with 3 otherwise.
 */
class PoliniUpdaterLauncherTest {

	/** Stand-in for the updater's main: only JDK classes, copied alone into the jar. */
	public static class FakeUpdater {
		public static void main(String[] args) {
			// Exits with 3 unless given exactly the launch command and one folder, so a wrong
			// argument list cannot look like a button.
			if (args.length != 2 || !args[0].equals("DEALER_LAUNCH")) {
				System.exit(3);
			}
			// The code arrives in sirius.test.exit, which reaches this JVM only because the
			// launcher forwards sirius.* properties.
			System.exit(Integer.parseInt(System.getProperty("sirius.test.exit")));
		}
	}

	@TempDir
	Path dir;

	@AfterEach
	void clearProperties() {
		// Cleared so the jar path and exit code do not reach later tests in the same JVM.
		System.clearProperty(PoliniUpdaterLauncher.UPDATER_JAR_PROPERTY);
		System.clearProperty("sirius.test.exit");
	}

	private Path buildUpdaterJar() throws Exception {
		// FakeUpdater uses only JDK classes, so its own class file alone makes a runnable jar.
		String entry = FakeUpdater.class.getName().replace('.', '/') + ".class";
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, FakeUpdater.class.getName());
		Path jar = dir.resolve("updater.jar");
		try (OutputStream out = Files.newOutputStream(jar);
				JarOutputStream jos = new JarOutputStream(out, mf);
				InputStream in = FakeUpdater.class.getResourceAsStream("/" + entry)) {
			jos.putNextEntry(new JarEntry(entry));
			in.transferTo(jos);
			jos.closeEntry();
		}
		return jar;
	}

	/** The updater closed another way (here exit code 0): neither Next nor Back is taken. */
	@Test
	void otherExitCodeCallsNoCallback() throws Exception {
		System.setProperty(PoliniUpdaterLauncher.UPDATER_JAR_PROPERTY, buildUpdaterJar().toString());
		// 0 matches neither 2000 nor 1000 in its low 8 bits.
		System.setProperty("sirius.test.exit", "0");
		AtomicInteger calls = new AtomicInteger();

		PoliniUpdaterLauncher launcher = new PoliniUpdaterLauncher();
		launcher.setOnBtnNext(() -> calls.incrementAndGet());
		launcher.setOnBtnBack(() -> calls.incrementAndGet());
		launcher.launch();

		assertEquals(0, calls.get());
	}
}
