package it.sirius.console;

import it.sirius.db.Database;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/**
 * Costruzione dei frame verso la scheda e parser delle risposte.
 * Frame (entrambe le direzioni): [cmd][len][payload (len byte)][xor di tutti i byte precedenti].
 */
public class Commands {

	// codici dei comandi inviati alla scheda
	public static final byte CMD_WRITE_VAR_STRING = 0x01;
	public static final byte CMD_READ_DB = 0x03;
	public static final byte CMD_WRITE_VAR = 0x05;
	public static final byte CMD_DB_TYPE = 0x11;
	public static final byte CMD_READ_VAR_STRING = 0x15;
	public static final byte CMD_ON_DB = 0x30;
	public static final byte CMD_DISPLAY_REBOOT = 0x40;
	public static final byte CMD_DISPLAY_UPDATE_READY = 0x41;
	public static final byte CMD_DISPLAY_UPDATE_EOT = 0x45;
	public static final byte CMD_DISPLAY_UPDATE_END = 0x46;
	public static final byte CMD_REBOOT = (byte) 0xA0;
	public static final byte CMD_WHO_AM_I = (byte) 0xA1;
	public static final byte CMD_JUMP = (byte) 0xA2;
	public static final byte CMD_SET_JUMP_FLAG = (byte) 0xA3;
	public static final byte CMD_UPLOAD_READY = (byte) 0xA4;
	public static final byte CMD_UPLOAD_FRAME = (byte) 0xA5;
	public static final byte CMD_UPLOAD_START = (byte) 0xB0;

	/**
	 * The length field is one byte, so a payload holds at most 255 bytes and a frame at most 258.
	 */
	public static final int MAX_PAYLOAD = 255;

	/** Ultimo pacchetto completo riconosciuto da analizePacket. */
	public static DataPacket packet;

	// stato del parser (condiviso, come il buffer di Serial)
	private static final byte[] frame = new byte[MAX_PAYLOAD + 3];
	/**
	 * Bytes of the frame being built; 0 means the parser is waiting for a command byte.
	 */
	private static int frameCount = 0;
	// byte da rianalizzare dopo un frame scartato (resync)
	private static final ArrayDeque<Byte> pending = new ArrayDeque<>();
	/**
	 * Text collected in raw mode up to '\r'.
	 */
	private static final ByteArrayOutputStream raw = new ByteArrayOutputStream();

	//-----------------------------------------------------------------------------------
	private static byte[] buildFrame(byte cmd, byte[] payload) {
		if (payload == null) {
			// With no payload the frame is 3 bytes: [cmd][0][xor].
			payload = new byte[0];
		}
		byte[] f = new byte[payload.length + 3];
		f[0] = cmd;
		// Only the low 8 bits of the length are sent, so a payload must not exceed MAX_PAYLOAD.
		f[1] = (byte) payload.length;
		System.arraycopy(payload, 0, f, 2, payload.length);
		// For example, cmd 0xA1 with no payload gives A1 00 A1, since A1 xor 00 = A1.
		byte checksum = 0;
		for (int i = 0; i < f.length - 1; i++) {
			checksum ^= f[i];
		}
		f[f.length - 1] = checksum;
		return f;
	}

	private static byte[] text(String s) {
		// One byte per char. Chars outside ISO-8859-1 become '?'.
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	public static byte[] getCommandSendOnDb(int value) {
		return buildFrame(CMD_ON_DB, new byte[] { (byte) value });
	}

	public static byte[] getCommandSendReboot() {
		return buildFrame(CMD_REBOOT, null);
	}

	public static byte[] getCommandSendWhoAmI() {
		return buildFrame(CMD_WHO_AM_I, null);
	}

	public static byte[] getCommandSendJump() {
		return buildFrame(CMD_JUMP, null);
	}

	public static byte[] getCommandSendSetJumpFlag(byte value) {
		return buildFrame(CMD_SET_JUMP_FLAG, new byte[] { value });
	}

	public static byte[] getCommandSendUploadStart() {
		return buildFrame(CMD_UPLOAD_START, null);
	}

	public static byte[] getCommandUploadReady(int blockNumber) {
		// Big-endian 16 bits, so 300 becomes 01 2C and higher bits are dropped.
		return buildFrame(CMD_UPLOAD_READY, new byte[] { (byte) (blockNumber >> 8), (byte) blockNumber });
	}

	public static byte[] getCommandUploadFrame(byte[] data) {
		return buildFrame(CMD_UPLOAD_FRAME, data);
	}

	public static byte[] getCommandsendReadVarString(String name) {
		return buildFrame(CMD_READ_VAR_STRING, text(name));
	}

	public static byte[] getCommandSendWriteVarString(String name, String value) {
		// valore null -> "name " (stringa vuota)
		return buildFrame(CMD_WRITE_VAR_STRING, text(name + " " + (value == null ? "" : value)));
	}

	public static byte[] getCommandSendDisplayReboot() {
		return buildFrame(CMD_DISPLAY_REBOOT, null);
	}

	public static byte[] getCommandSendDisplayUpdateReady() {
		return buildFrame(CMD_DISPLAY_UPDATE_READY, null);
	}

	public static byte[] getCommandSendDisplayUpdateEOT() {
		return buildFrame(CMD_DISPLAY_UPDATE_EOT, null);
	}

	public static byte[] getCommandSendDisplayUpdateEnd() {
		return buildFrame(CMD_DISPLAY_UPDATE_END, null);
	}

	public static byte[] getCommandSendDbType() {
		return buildFrame(CMD_DB_TYPE, null);
	}

	public static byte[] getCommandSendReadDb(int index, boolean extended) {
		return buildFrame(CMD_READ_DB, new byte[] { (byte) (index >> 8), (byte) index, (byte) (extended ? 1 : 0) });
	}

	/**
	 * [idx hi][idx lo][ext][size][size byte del valore] (valore piu' corto: completato con 0).
	 */
	public static byte[] getCommandSendWriteVar(int index, byte[] value, int size, boolean extended) {
		// The 4 header bytes plus size must fit in MAX_PAYLOAD, so size is at most 251. A longer
		// value is cut to size.
		byte[] payload = new byte[4 + size];
		payload[0] = (byte) (index >> 8);
		payload[1] = (byte) index;
		payload[2] = (byte) (extended ? 1 : 0);
		payload[3] = (byte) size;
		if (value != null) {
			System.arraycopy(value, 0, payload, 4, Math.min(size, value.length));
		}
		return buildFrame(CMD_WRITE_VAR, payload);
	}

	//-----------------------------------------------------------------------------------
	/**
	 * Start packet dell'aggiornamento display: [dataSize 4 byte BE][binSize 4 byte BE].
	 */
	public static byte[] createUploadStartPacket(int dataSize, int binSize) {
		// For example, dataSize 1024 gives 00 00 04 00.
		return new byte[] {
				(byte) (dataSize >> 24), (byte) (dataSize >> 16), (byte) (dataSize >> 8), (byte) dataSize,
				(byte) (binSize >> 24), (byte) (binSize >> 16), (byte) (binSize >> 8), (byte) binSize };
	}

	/**
	 * Pacchetto dati del display: [n][255-n][data...].
	 */
	public static byte[] createUploadRunPacket(byte[] data, byte packetNumber, byte invertedPacketNumber) {
		// The inverted number is taken as given and not checked here.
		byte[] p = new byte[data.length + 2];
		p[0] = packetNumber;
		p[1] = invertedPacketNumber;
		System.arraycopy(data, 0, p, 2, data.length);
		return p;
	}

	//-----------------------------------------------------------------------------------
	public static boolean analizePacket(byte b, byte[] cmds) {
		return analizePacket(b, cmds, false);
	}

	/**
	 * Analizza un byte ricevuto. Restituisce true quando completa un pacchetto valido (con cmd fra
	 * cmds), che viene messo in packet. Un frame con xor errato viene scartato e i suoi byte
	 * (dal secondo in poi) vengono rianalizzati, cosi' il parser si risincronizza.
	 * In modalita' raw il testo si accumula fino a '\r' (risposte AT del modulo BLE).
	 */
	public static synchronized boolean analizePacket(byte b, byte[] cmds, boolean rawMode) {
		// Raw mode does not touch the frame state, so a frame in progress is kept.
		if (rawMode) {
			return analizeRaw(b);
		}
		// The new byte goes after any bytes put back by resync, so arrival order is kept.
		pending.addLast(b);
		while (!pending.isEmpty()) {
			// Stops at the first complete packet. Bytes still queued are analysed on the next
			// call, before that call's new byte.
			if (analizeFrameByte(pending.pollFirst(), cmds)) {
				return true;
			}
		}
		return false;
	}

	private static boolean analizeRaw(byte b) {
		if (b != '\r') {
			raw.write(b);
			return false;
		}
		byte[] data = raw.toByteArray();
		// '\r' is never stored. For example, "\r\nOK\r" yields "\nOK", because the first '\r'
		// found only blanks.
		if (new String(data, StandardCharsets.ISO_8859_1).trim().isEmpty()) {
			// solo spazi / a capo: continuo ad accumulare
			return false;
		}
		raw.reset();
		// Raw packets always carry cmd 0x00.
		packet = new DataPacket((byte) 0x00, data);
		return true;
	}

	private static boolean contains(byte[] cmds, byte c) {
		for (byte x : cmds) {
			if (x == c) {
				return true;
			}
		}
		return false;
	}

	private static boolean analizeFrameByte(byte b, byte[] cmds) {
		// cmds can change between calls, so a partial frame whose command is no longer expected is
		// dropped and b is analysed again.
		if (frameCount > 0 && !contains(cmds, frame[0])) {
			// frame parziale di una richiesta precedente: lo scarto e rianalizzo
			resync(b);
			return false;
		}
		if (frameCount == 0) {
			// Bytes before an expected command byte are skipped.
			if (contains(cmds, b)) {
				frame[frameCount++] = b;
			}
			return false;
		}
		frame[frameCount++] = b;
		if (frameCount < 3) {
			return false;
		}
		// Read as unsigned, so 0..255.
		int len = frame[1] & 0xFF;
		if (frameCount < len + 3) {
			return false;
		}
		// The xor covers cmd, len and payload.
		byte checksum = 0;
		for (int i = 0; i < len + 2; i++) {
			checksum ^= frame[i];
		}
		if (checksum != frame[len + 2]) {
			// Every byte after the false start is examined again as a possible start, so a real
			// frame that follows is not lost.
			resync();
			return false;
		}
		byte[] data = new byte[len];
		System.arraycopy(frame, 2, data, 0, len);
		packet = new DataPacket(frame[0], data);
		frameCount = 0;
		return true;
	}

	/**
	 * Scarta il frame in corso e rimette in testa alla coda i suoi byte dal secondo in poi
	 * (seguiti da extra, se presenti).
	 */
	private static void resync(byte... extra) {
		// extra is queued first so it ends up behind the frame's bytes. frame[0] is not put back.
		for (int i = extra.length - 1; i >= 0; i--) {
			pending.addFirst(extra[i]);
		}
		for (int i = frameCount - 1; i >= 1; i--) {
			pending.addFirst(frame[i]);
		}
		frameCount = 0;
	}

	//-----------------------------------------------------------------------------------
	private static Variable parseVariable(int index, DataPacket sp) {
		// Split at the first ';' and trimmed; with no ';' the value is "".
		String s = new String(sp.data, StandardCharsets.ISO_8859_1);
		int sep = s.indexOf(';');
		if (sep < 0) {
			return new Variable(index, s.trim(), "");
		}
		return new Variable(index, s.substring(0, sep).trim(), s.substring(sep + 1).trim());
	}

	/**
	 * Voce della tabella database ("name;value"): aggiunta al database con l'indice successivo.
	 */
	public static void analizeCmdRdDb(DataPacket sp, Database db) {
		if (sp == null || db == null || sp.len == 0) {
			return;
		}
		// The index is the current count, so entries are numbered 0, 1, ... in arrival order.
		db.addVariable(parseVariable(db.getVariables().size(), sp));
	}

	/**
	 * Voce singola della tabella ("name;value"), letta fuori dalla sequenza: indice -1.
	 * Il formato della risposta non dipende da isDnPresent.
	 */
	public static Variable analizeCoexVariable(DataPacket sp, boolean isDnPresent) {
		if (sp == null || sp.len == 0) {
			return null;
		}
		return parseVariable(-1, sp);
	}
}
