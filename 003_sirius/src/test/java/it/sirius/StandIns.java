package it.sirius;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import stubs.server.VendorServer;

/**
 * Test helper: starts the stand-ins of stubs/ for a test. The vendor server runs in the test's
 * JVM and the programs' settings point at it; the drive unit runs through stubs/run-device.sh on
 * a pseudo-terminal linked as /dev/ttyUSB&lt;n&gt; (the JVM preloads the modem-line library, see
 * the root pom).
 */
public final class StandIns {

	/** The copy of stubs/data the last server() serves: a test may change it. */
	public static Path serverData;

	private StandIns() {
	}

	/** The repository's root folder. */
	public static Path repo() {
		// Walks up from the working folder. If no ancestor holds stubs/run-device.sh, getParent
		// reaches null at the root and the loop fails with a NullPointerException.
		Path p = Paths.get("").toAbsolutePath();
		while (!Files.exists(p.resolve("stubs/run-device.sh"))) {
			p = p.getParent();
		}
		return p;
	}

	/**
	 * Starts the vendor server on a free port over a copy of stubs/data, and points
	 * sirius.base.url and sirius.rest.url at it (before the program's classes read them).
	 */
	public static VendorServer server() throws IOException {
		// A fresh copy on each call, so a test that rewrites a served file changes only its copy.
		serverData = Files.createTempDirectory("vendor-data");
		copy(repo().resolve("stubs/data"), serverData);
		VendorServer server = VendorServer.start(0, serverData);
		System.setProperty("sirius.base.url", server.getUrl());
		System.setProperty("sirius.rest.url", server.getUrl());
		return server;
	}

	private static void copy(Path from, Path to) throws IOException {
		try (var files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				// The walk starts with from itself, whose relative path is empty, so t is to.
				// createDirectories accepts that existing folder.
				Path t = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(t);
				} else {
					// No REPLACE_EXISTING is needed, since the target folder is new.
					Files.copy(f, t);
				}
			}
		}
	}

	/** A running drive-unit stand-in. */
	public static final class Device implements AutoCloseable {
		public final String port;
		public final Path dataFile;
		private final Process process;

		private Device(String port, Path dataFile, Process process) {
			this.port = port;
			this.dataFile = dataFile;
			this.process = process;
		}

		/** The value of a variable as the device holds it now. */
		public String get(String name) throws IOException {
			// The file is read again on each call, so the value reflects the device's latest
			// write. Returns null for an unknown name.
			Properties p = new Properties();
			try (var in = Files.newInputStream(dataFile)) {
				p.load(in);
			}
			return p.getProperty(name);
		}

		/** Every variable written so far, one "name=value" line each, in order. */
		public String writes() throws IOException {
			Path log = dataFile.resolveSibling("bike.writes.log");
			// A missing log means nothing was written, and reads as empty.
			return Files.exists(log) ? Files.readString(log) : "";
		}

		@Override
		public void close() throws Exception {
			// Waiting for the process to end lets the next device reuse the port name.
			process.destroy();
			process.waitFor();
		}
	}

	/**
	 * Starts the drive unit with a copy of stubs/device/bike.properties, where each "name=value"
	 * of changes replaces that variable first.
	 */
	public static Device device(String... changes) throws Exception {
		Path dir = Files.createTempDirectory("drive-unit");
		Path dataFile = dir.resolve("bike.properties");
		String text = Files.readString(repo().resolve("stubs/device/bike.properties"));
		for (String change : changes) {
			// The name is the text before the first '='. A change without '=' throws
			// StringIndexOutOfBoundsException.
			String name = change.substring(0, change.indexOf('='));
			// (?m) makes ^ and $ match per line. quote and quoteReplacement keep regex and '$'
			// characters literal. A name absent from the file adds no line.
			text = text.replaceAll("(?m)^" + java.util.regex.Pattern.quote(name) + "=.*$",
					java.util.regex.Matcher.quoteReplacement(change));
		}
		Files.writeString(dataFile, text);
		String port = null;
		// Takes the first missing /dev/ttyUSB10 to 99. If all exist, port stays null and
		// ProcessBuilder.start fails on the null argument.
		for (int n = 10; n < 100 && port == null; n++) {
			if (!new File("/dev/ttyUSB" + n).exists()) {
				port = "/dev/ttyUSB" + n;
			}
		}
		Process p = new ProcessBuilder("bash", repo().resolve("stubs/run-device.sh").toString(), port, dataFile.toString())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		// Lines before READY are discarded.
		while ((line = out.readLine()) != null && !line.startsWith("READY")) {
		}
		// Null means the script's output closed before READY, so the device never started.
		if (line == null) {
			throw new IOException("drive unit did not start");
		}
		return new Device(port, dataFile, p);
	}
}
