package it.sirius.hardware.frames;

/**
 * Splits a payload into frames made of command byte, length byte, data and an XOR checksum.
 */
public class DisplayPacket {
	byte[][] frames = null;
	
	/**
	 * Frame da 32 byte, la lunghezza che LoaderForm usa per il pacchetto di start e di default per
	 * i dati (248 solo con display 5.00.00+ e motore MTI o 3.00.00+: costruttore a tre argomenti).
	 */
	public DisplayPacket(byte cmd, byte[] data) {
		this(cmd, data, (short) 32);
	}
	
	/**
	 * Frame count is a ceiling division: 70 bytes with frameLength 32 give frames of 35, 35 and 9
	 * bytes. Empty data gives no frames.
	 */
	public DisplayPacket(byte cmd, byte[] data, short frameLength) {
		super();

		//verifico divisibilita'
		int n = ((data.length % frameLength) == 0) ? 
				(data.length / frameLength) : (data.length / frameLength) + 1;
		
		int r = 0; //indice data
		this.frames = new byte[n][];
		for (int i = 0; i < n; i++) {
			int k = 0; //indice frame corrente
			byte[] f;
			
			//costruisco i frame
			if (i < n - 1) {
				f = new byte[frameLength + 3];

				f[k++] = cmd;  //inserisco comando
				// Only one byte, so a length of 248 is stored as 0xF8.
				f[k++] = (byte) frameLength;  //inserisco dimensione (1byte)
				for (int j = 0; j < frameLength; j++) {
					f[k++] = data[r++];
				}
			}
			else {
				//ultimo frame che puo' avere una lunghezza diversa da gli altri
				f = new byte[data.length - r + 3];  //+cmd, +lenght, +checksum
				
				f[k++] = cmd;  //inserisco comando
				f[k++] = (byte) (data.length - r);  //inserisco dimensione (1byte)
				for (int j = r; j < data.length; j++) {
					f[k++] = data[r++];
				}
			}
			
			//inserisco checksum
			byte checksum = f[0];
			// XOR over the command, length and data bytes.
			for (int j = 1; j < k; j++) {
				checksum = (byte) (checksum ^ f[j]);
			}
			f[k++] = checksum;
			
			//fase conclusiva
			this.frames[i] = f;
		}
	}

	public int getFrameNumber() {
		return this.frames.length;
	}
	
	public byte[] getFrame(int i) {
		return this.frames[i];
	}

}
