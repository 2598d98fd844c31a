/*
 * Builds an encrypted parameters file in memory from a body, its MD5 line and Utils.cryptDecrypt.
 * It then changes one bit of the result and checks that loadFromCryptedStream refuses the file and
 * loads no values.
 */
package it.sirius.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import it.sirius.utils.Utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class ValuesListTest {

	/** File parametri cifrato: lo XOR e' simmetrico, quindi cryptDecrypt cifra anche. */
	private static byte[] cryptedFile() throws Exception {
		String body = "bikeType=2\nlightPresent=1\ncircCostruttore[mm]=2200\n";
		// The MD5 is computed over the body alone in ISO-8859-1. It is written as lowercase hex on
		// a final MD5= line.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.ISO_8859_1));
		String plain = body + "MD5=" + HexFormat.of().formatHex(md5) + "\n";
		return Utils.cryptDecrypt(plain.getBytes(StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	void refusesTamperedFile() throws Exception {
		byte[] file = cryptedFile();
		file[9] ^= 0x01;  // "bikeType=2" -> "bikeType=3"
		ValuesList vl = new ValuesList();

		// The changed body no longer matches the MD5 line; the load must return false and leave
		// the list with zero values.
		assertFalse(vl.loadFromCryptedStream(new ByteArrayInputStream(file)));
		assertEquals(0, vl.getValuesSize());
	}
}
