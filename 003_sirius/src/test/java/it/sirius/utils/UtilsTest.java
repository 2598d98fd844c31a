package it.sirius.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

	@Test
	void cleanVersionOnTheShapesCallersUse() {
		assertEquals(46502, Utils.cleanVersion("4.65.02"));
		assertEquals(10000, Utils.cleanVersion("1.00.00"));
		assertEquals(61900, Utils.cleanVersion(" 6.19.00\r\n"));
		// BLE core, 4 parti: confrontata solo con altre versioni a 4 parti
		assertEquals(1000000, Utils.cleanVersion("1.00.00.00"));
		assertTrue(Utils.cleanVersion("1.00.00.00") < Utils.cleanVersion("1.02.05.00"));
		for (String invalid : new String[] { null, "", "---", "-----", "N/A", "MTI-4.65.02", "4.65.x" }) {
			assertTrue(Utils.cleanVersion(invalid) < 0, "invalid: " + invalid);
		}
	}

	@Test
	void getInputStreamContentOfflineReadsTheLocalCopy(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("bin/Updater/Updater.txt");
		Files.createDirectories(file.getParent());
		Files.write(file, "6.19.01\n".getBytes(StandardCharsets.US_ASCII));
		System.setProperty("sirius.offline.dir", dir.toString());
		try {
			InputStream is = Utils.getInputStreamContent("/bin/Updater/Updater.txt", true);
			assertNotNull(is);
			assertEquals(8, is.available());
			assertEquals("6.19.01\n", new String(is.readAllBytes(), StandardCharsets.US_ASCII));
			assertNull(Utils.getInputStreamContent("/bin/Updater/missing.txt", true));
		} finally {
			System.clearProperty("sirius.offline.dir");
		}
	}
}
