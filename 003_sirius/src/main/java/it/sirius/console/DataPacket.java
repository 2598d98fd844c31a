package it.sirius.console;

/**
 * Pacchetto ricevuto dalla seriale: codice del comando e payload.
 * len e' sempre uguale a data.length (0 = pacchetto vuoto, es. fine tabella database).
 */
public class DataPacket {
	public byte cmd;
	public byte[] data;
	public int len;

	public DataPacket(byte cmd, byte[] data) {
		super();
		this.cmd = cmd;
		// null becomes an empty array, so len is 0 and data is never null.
		this.data = (data != null) ? data : new byte[0];
		this.len = this.data.length;
	}
}
