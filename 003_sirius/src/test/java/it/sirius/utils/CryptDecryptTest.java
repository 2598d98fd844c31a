package it.sirius.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileWriter;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Configuration file of the dealer program: written as ConfigurePanel does (cryptDecrypt, then
 * FileWriter), read back with cryptDecryptFromFile.
 */
class CryptDecryptTest {

	@Test
	void configurationFileRoundTrip(@TempDir Path dir) throws Exception {
		String content = "ACME_SERVICE_SOFTWARE\n" + "light_6_12=1\n" + "PAR_ExtCutTime=120\n" + "bikeType=3\n"
				+ "lockMapping=0\n" + "batteryTimeout[min]=10\n";
		String filename = dir.resolve("config.cfg").toString();

		FileWriter fw = new FileWriter(filename);
		fw.write(Utils.cryptDecrypt(content.getBytes()));
		fw.flush();
		fw.close();

		assertEquals(content, Utils.cryptDecryptFromFile(filename));
	}
}
