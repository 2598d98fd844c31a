package it.sirius.hardware;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.sirius.hardware.frames.FlashPage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

class MicroDescriptorTest {

	/** "XMC4400\n" + immagine di 300 byte + CRC32 big-endian; bad cambia un byte dopo il CRC. */
	private static byte[] file(byte[] image, boolean bad) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("XMC4400\n".getBytes(StandardCharsets.US_ASCII));
		out.write(image);
		CRC32 crc = new CRC32();
		crc.update(out.toByteArray());
		long v = crc.getValue();
		out.write(new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v });
		byte[] f = out.toByteArray();
		if (bad) {
			f[20] ^= 0x01;
		}
		return f;
	}

	private static byte[] image() {
		byte[] image = new byte[300];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) i;
		}
		return image;
	}

	@Test
	void readsPagesOfAGoodImage() throws Exception {
		byte[] image = image();
		MicroDescriptor md = new MicroDescriptor(new ByteArrayInputStream(file(image, false)));

		assertEquals("XMC4400", md.getMicroCode());
		assertEquals(3, md.getDataSerial().size());
		FlashPage first = md.getFlashPage(0);
		assertEquals(130, first.data.length);
		assertArrayEquals(Arrays.copyOfRange(image, 0, 128), Arrays.copyOfRange(first.data, 2, 130));
		FlashPage last = md.getFlashPage(2);
		assertEquals(0, last.data[0]);
		assertEquals(2, last.data[1]);
		assertArrayEquals(Arrays.copyOfRange(image, 256, 300), Arrays.copyOfRange(last.data, 2, 46));
		assertEquals((byte) 0xFF, last.data[46]);
		assertEquals((byte) 0xFF, last.data[129]);
	}

	@Test
	void rejectsWrongCrc() {
		assertThrows(CheckSumException.class,
				() -> new MicroDescriptor(new ByteArrayInputStream(file(image(), true))));
	}
}
