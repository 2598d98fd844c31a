package it.sirius.hardware;

import it.sirius.hardware.frames.FlashPage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * File firmware del micro: riga ASCII con il codice del micro (terminata da '\n'), poi l'immagine,
 * poi 4 byte di CRC32 (big-endian) di tutto quello che li precede.
 * L'immagine viene divisa in pagine da FlashPage.PAGE_SIZE byte.
 */
public class MicroDescriptor {
	private String microCode;
	private List<FlashPage> dataSerial = new ArrayList<>();

	public MicroDescriptor(InputStream in) throws IOException, CheckSumException {
		super();
		byte[] file = in.readAllBytes();
		// The file needs at least the 4 CRC bytes plus one byte for the newline.
		if (file.length < 5) {
			throw new IOException("firmware file too short");
		}

		//verifico il checksum
		int end = file.length - 4;
		CRC32 crc = new CRC32();
		crc.update(file, 0, end);
		// Big-endian: bytes 12 34 56 78 give 0x12345678. Masking with 0xFF keeps each byte
		// unsigned inside the long.
		long expected = ((file[end] & 0xFFL) << 24) | ((file[end + 1] & 0xFFL) << 16)
				| ((file[end + 2] & 0xFFL) << 8) | (file[end + 3] & 0xFFL);
		if (crc.getValue() != expected) {
			throw new CheckSumException("wrong firmware checksum");
		}

		//codice del micro
		int nl = 0;
		while (nl < end && file[nl] != '\n') {
			nl++;
		}
		// The newline must come before the CRC bytes, so a '\n' inside the CRC is never taken.
		if (nl >= end) {
			throw new IOException("micro code not found");
		}
		this.microCode = new String(file, 0, nl, StandardCharsets.US_ASCII).trim();

		//pagine
		int start = nl + 1;
		// Round up: 300 image bytes give 3 pages, the last holding 44 bytes plus 0xFF padding. An
		// empty image gives 0 pages.
		int pages = (end - start + FlashPage.PAGE_SIZE - 1) / FlashPage.PAGE_SIZE;
		for (int i = 0; i < pages; i++) {
			this.dataSerial.add(new FlashPage(i, file, start, end));
		}
	}

	public String getMicroCode() {
		return microCode;
	}

	public List<FlashPage> getDataSerial() {
		return dataSerial;
	}

	public FlashPage getFlashPage(int i) {
		return dataSerial.get(i);
	}
}
