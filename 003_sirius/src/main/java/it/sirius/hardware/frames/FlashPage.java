package it.sirius.hardware.frames;

/**
 * Pagina di flash da inviare al bootloader: [indice hi][indice lo][PAGE_SIZE byte].
 */
public class FlashPage {
	public static final int PAGE_SIZE = 128;

	public byte[] data;

	/**
	 * Copia la pagina index dell'immagine; l'ultima pagina viene completata con 0xFF.
	 */
	public FlashPage(int index, byte[] image, int imageStart, int imageEnd) {
		super();
		this.data = new byte[PAGE_SIZE + 2];
		// Two-byte big-endian index: page 300 gives 0x01, 0x2C. Indexes above 65535 keep only
		// their low 16 bits.
		this.data[0] = (byte) (index >> 8);
		this.data[1] = (byte) index;
		int from = imageStart + index * PAGE_SIZE;
		for (int i = 0; i < PAGE_SIZE; i++) {
			this.data[i + 2] = (from + i < imageEnd) ? image[from + i] : (byte) 0xFF;
		}
	}
}
