package it.sirius.db;

import it.sirius.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lista ordinata di parametri (nome/valore).
 */
public class ValuesList {
	private static final String MD5_PREFIX = "MD5=";

	private List<Value> values = new ArrayList<>();

	public void addValue(Value v) {
		this.values.add(v);
	}

	public int getValuesSize() {
		return values.size();
	}

	public Value getValueAt(int i) {
		return values.get(i);
	}

	/**
	 * Legge un file parametri cifrato (XOR di Utils.cryptDecrypt). In chiaro: righe "name=value",
	 * poi l'ultima riga "MD5=<md5 esadecimale di tutto il testo che la precede>".
	 * Restituisce false (senza aggiungere valori) se la riga MD5 manca o non corrisponde.
	 * Lo stream non viene chiuso.
	 */
	public boolean loadFromCryptedStream(InputStream in) throws IOException {
		String text = Utils.cryptDecrypt(in.readAllBytes());

		// inizio dell'ultima riga non vuota: deve essere la riga MD5
		int end = text.length();
		// Trailing CR/LF is dropped, so a newline after the MD5 line is allowed.
		while (end > 0 && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == '\r')) {
			end--;
		}
		// With a single line, lastIndexOf gives -1, start is 0 and the body is empty.
		int start = text.lastIndexOf('\n', end - 1) + 1;
		String md5Line = text.substring(start, end);
		if (!md5Line.startsWith(MD5_PREFIX)) {
			return false;
		}
		// The body keeps the line break that ends the last value line, and the hash covers it.
		String body = text.substring(0, start);
		String md5 = md5Line.substring(MD5_PREFIX.length()).trim();
		// Hex is compared ignoring case. The body is hashed as ISO-8859-1 bytes.
		if (!md5.equalsIgnoreCase(md5Hex(body.getBytes(StandardCharsets.ISO_8859_1)))) {
			return false;
		}

		BufferedReader reader = new BufferedReader(new StringReader(body));
		String line;
		while ((line = reader.readLine()) != null) {
			int sep = line.indexOf('=');
			// Lines with no '=' or an empty name are skipped. "a=b=c" gives name "a" and value
			// "b=c".
			if (sep <= 0) {
				continue;
			}
			addValue(new Value(line.substring(0, sep), line.substring(sep + 1)));
		}
		return true;
	}

	private static String md5Hex(byte[] data) throws IOException {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				// Two lowercase hex digits per byte, so 32 chars.
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e) {
			// A missing MD5 algorithm surfaces as an IOException.
			throw new IOException(e);
		}
	}
}
