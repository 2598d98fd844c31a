package it.sirius;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * it.sirius.test.updatingDisplayStateTest opens "COM24": on Linux jssc opens that name as a path
 * in the working folder, so the drive unit is bridged there and the tool runs with that folder.
 * The drive unit records isInUpdate 1 and then 2.
 */
class UpdatingDisplayStateTest {

	@Test
	void writesIsInUpdateOneThenTwo() throws Exception {
		// The temporary folder holds the device's variables file, the COM24 bridge, the tool's log
		// and the write log.
		Path dir = Files.createTempDirectory("com24");
		Path data = dir.resolve("bike.properties");
		Files.copy(StandIns.repo().resolve("stubs/device/bike.properties"), data);
		Process device = new ProcessBuilder("bash", StandIns.repo().resolve("stubs/run-device.sh").toString(),
				dir.resolve("COM24").toString(), data.toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream()));
			String line;
			// Device output is read until a line starting with READY. A null line means the
			// process ended without being ready.
			while ((line = out.readLine()) != null && !line.startsWith("READY")) {
			}
			assertTrue(line != null, "drive unit started");

			// The child JVM uses the same java.home and class path as this test. Its stdout and
			// stderr both go to tool.log.
			ProcessBuilder tool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
					"-cp", System.getProperty("java.class.path"), "it.sirius.test.updatingDisplayStateTest")
					.directory(dir.toFile()).redirectErrorStream(true)
					.redirectOutput(dir.resolve("tool.log").toFile());
			// The child JVM is a separate process, so the modem-line library is preloaded into it
			// through LD_PRELOAD here.
			tool.environment().put("LD_PRELOAD",
					StandIns.repo().resolve("stubs/target/libmodemioctl.so").toString());
			Process p = tool.start();
			// The tool gets 60 s to end. Its log is the failure message if the exit code is not 0.
			assertTrue(p.waitFor(60, TimeUnit.SECONDS), "tool ended");
			assertEquals(0, p.exitValue(), Files.readString(dir.resolve("tool.log")));
			// The comparison is on the whole log, so the order of the writes and the absence of
			// any other write both count.
			assertEquals("isInUpdate=1\nisInUpdate=2\n", Files.readString(dir.resolve("bike.writes.log")));
		} finally {
			device.destroy();
			device.waitFor();
		}
	}
}
