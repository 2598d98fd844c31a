package it.sirius.utils;

import it.sirius.BaseConstants;
import it.sirius.BaseLoader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Static helpers shared by the updater and the dealer/manufacturer programs: server files,
 * version numbers, local files, external processes and the configuration file cipher.
 */
public class Utils {

	/**
	 * Timeout (ms) for connecting to and reading from the file server.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * Chiave del cifrario XOR (file di configurazione e parametri), usata a rotazione.
	 */
	private static final byte[] CRYPT_KEY = "SiriusServiceKey".getBytes(StandardCharsets.ISO_8859_1);

	//-----------------------------------------------------------------------------------
	/**
	 * Reads a "/bin/..." file: from BASE_URL + path online, from the folder given by the system
	 * property sirius.offline.dir (default ".") offline. The whole content is buffered, so
	 * available() is the file size. Returns null when the file is missing or on any failure.
	 */
	public static InputStream getInputStreamContent(String path, boolean offline) {
		HttpURLConnection conn = null;
		try {
			InputStream in;
			if (offline) {
				File file = new File(System.getProperty("sirius.offline.dir", "."), path);
				if (!file.isFile()) {
					return null;
				}
				in = new FileInputStream(file);
			} else {
				conn = (HttpURLConnection) new URL(BaseConstants.BASE_URL + path).openConnection();
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				// Any status other than 200 counts as a missing file.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				in = conn.getInputStream();
			}
			// Reading everything here lets finally disconnect the connection, and makes
			// available() the full size.
			try (InputStream is = in) {
				return new ByteArrayInputStream(is.readAllBytes());
			}
		} catch (Exception e) {
			System.out.println("getInputStreamContent " + path + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	//-----------------------------------------------------------------------------------
	/**
	 * Turns a version text into a number by dropping the dots: "4.65.02" gives 46502, the BLE
	 * core "1.00.00.00" gives 1000000 (compared only with other BLE core versions). The text is
	 * trimmed first; null, "", "---", "N/A" or anything but digits and dots gives -1.
	 */
	public static int cleanVersion(String version) {
		if (version == null) {
			return -1;
		}
		String v = version.trim();
		// Rejects "4.65.02b", "-1", ".5" and "1..2" before parsing.
		if (!v.matches("\\d+(\\.\\d+)*")) {
			return -1;
		}
		// Digit strings above 2147483647, such as "9.99.99.99.99", overflow and give -1.
		try {
			// Dot positions are lost: "4.6.502" and "46.5.02" both give 46502. Only versions with
			// the same layout compare correctly.
			return Integer.parseInt(v.replace(".", ""));
		} catch (NumberFormatException e) {
			// troppe cifre per un int
			return -1;
		}
	}

	//-----------------------------------------------------------------------------------
	/**
	 * Splits s into chunks of n characters; the last chunk may be shorter.
	 */
	public static String[] splitString(String s, int n) {
		// Ceiling division: length 10 with n 4 gives 3 chunks of 4, 4 and 2 characters. An empty s
		// gives none. n must be above zero.
		String[] chunks = new String[(s.length() + n - 1) / n];
		for (int i = 0; i < chunks.length; i++) {
			chunks[i] = s.substring(i * n, Math.min(s.length(), (i + 1) * n));
		}
		return chunks;
	}

	//-----------------------------------------------------------------------------------
	/**
	 * Returns the trimmed "version" value of a config.properties file on the server (or offline
	 * folder), e.g. "4.65.02" or "MTI-4.65.02"; null when the file or the key is missing.
	 */
	public static String getMotorVersion(String configPath, boolean offline) {
		InputStream is = getInputStreamContent(configPath, offline);
		if (is == null) {
			return null;
		}
		try {
			Properties properties = new Properties();
			properties.load(is);
			String version = properties.getProperty("version");
			return version == null ? null : version.trim();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	//-----------------------------------------------------------------------------------
	/**
	 * True when the file server (BASE_URL) answers at all, whatever the status code.
	 */
	public static boolean checkInternetConnection() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(BaseConstants.BASE_URL).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Any HTTP answer, even 404 or 500, counts as reachable. A reply that is not valid
			// HTTP gives -1 and so false, as does any exception.
			return conn.getResponseCode() > 0;
		} catch (Exception e) {
			System.out.println("checkInternetConnection: " + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	//-----------------------------------------------------------------------------------
	/**
	 * Reads the version file and, when its version is newer than current, tells the user on the
	 * event thread (bundle key "loader.update.new_version" followed by the new version).
	 * An unreadable file is ignored.
	 */
	public static void checkVersion(String current, String versionFile, final JFrame parent, boolean offline) {
		InputStream is = getInputStreamContent(versionFile, offline);
		if (is == null) {
			System.out.println("checkVersion: " + versionFile + " not found");
			return;
		}
		final String latest;
		try {
			latest = new String(is.readAllBytes(), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			return;
		}
		// Both sides go through cleanVersion. An unparseable latest (-1) never shows the dialog,
		// while an unparseable current (-1) makes any valid latest look newer.
		if (cleanVersion(latest) <= cleanVersion(current)) {
			return;
		}
		// A missing bundle key throws here to the caller, not on the event thread.
		final String message = BaseLoader.messageBundle.getString("loader.update.new_version") + " " + latest;
		final String title = BaseLoader.messageBundle.getString("loader.message.info");
		// The dialog is queued on the event thread, and this method returns without waiting for
		// it.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
			}
		});
	}

	//-----------------------------------------------------------------------------------
	/**
	 * Runs the command, printing every line of its output, and returns its exit code once it has
	 * ended.
	 */
	public static int executeProcessWindows(String[] command) throws IOException, InterruptedException {
		return executeProcessWindows(command, null);
	}

	/**
	 * Runs the command (error merged into output), prints the output lines starting with one of
	 * the markers (all lines when markers is null), waits for the end and returns the exit code.
	 */
	public static int executeProcessWindows(String[] command, String[] markers) throws IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder(command);
		// With stderr merged into stdout, one reader drains everything, so the child cannot block
		// on a full error pipe.
		builder.redirectErrorStream(true);
		Process process = builder.start();
		// Output is decoded with the platform charset.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (markers == null) {
					System.out.println(line);
					continue;
				}
				for (String marker : markers) {
					// A line is printed only once, even if several markers match it.
					if (line.startsWith(marker)) {
						System.out.println(line);
						break;
					}
				}
			}
		}
		// waitFor comes only after all output is read. Waiting first could stall a child that
		// fills its output pipe.
		return process.waitFor();
	}

	//-----------------------------------------------------------------------------------
	/**
	 * Whole content of a local text file (UTF-8), or "" when it is missing or unreadable.
	 */
	public static String readFromFile(String path) {
		try {
			// A missing file and an unreadable file both give "", which looks the same as an empty
			// file.
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Writes text (UTF-8) to a local file, replacing it and creating the missing folders.
	 */
	public static void writeToFile(String path, String text) {
		try {
			Path file = Paths.get(path);
			// A bare file name has no parent, so no folders are created.
			if (file.getParent() != null) {
				Files.createDirectories(file.getParent());
			}
			// Failures are only printed; the caller is never told.
			Files.write(file, text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes a local file; a missing file is not an error.
	 */
	public static void deleteFile(String path) {
		try {
			Files.deleteIfExists(Paths.get(path));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//-----------------------------------------------------------------------------------
	/**
	 * Returns the MAC of the interface used for outbound traffic, as uppercase hex pairs joined by
	 * '-', e.g. "0A-1B-2C-3D-4E-5F"; null when there is no interface or hardware address.
	 */
	public static String getMacAddress() {

		String macAddress=null;
		try {
			// A UDP connect sends nothing; it only selects the local interface used for outbound traffic
			DatagramSocket socket = new DatagramSocket();
			// Only the route matters; the address and port receive no packet.
			socket.connect(InetAddress.getByName("8.8.8.8"), 10002);
			String ip = socket.getLocalAddress().getHostAddress();
			socket.close();
			InetAddress address = InetAddress.getByName(ip);
			// Without a matching interface, or without a hardware address, the result stays null.
			NetworkInterface ni = NetworkInterface.getByInetAddress(address);
			if(ni != null){
				byte[] mac = ni.getHardwareAddress();
				if(mac != null){
					macAddress ="";
					for (int i=0;i<mac.length;i++) {
						// %02X prints a byte's unsigned value, so (byte) 0xAB becomes "AB".
						macAddress += String.format("%02X%s",mac[i],(i < mac.length - 1) ? "-" : "");
					}
				}
			}

		}catch(Exception e)
		{
			e.printStackTrace();
		}		
		System.out.println(macAddress);		
		return macAddress;				
	}

	//-----------------------------------------------------------------------------------
	/**
	 * XOR cipher (same call encrypts and decrypts): each byte XOR the key byte at i % key length,
	 * one char per byte (0..255), so the text survives a FileWriter and cryptDecryptFromFile.
	 */
	public static String cryptDecrypt(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length);
		for (int i = 0; i < data.length; i++) {
			// & 0xFF keeps each char in 0..255, so byte 0x9C becomes char 156 rather than a
			// negative value.
			sb.append((char) ((data[i] ^ CRYPT_KEY[i % CRYPT_KEY.length]) & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Reads a file written by FileWriter (platform charset) with cryptDecrypt's output and
	 * returns the plain text.
	 */
	public static String cryptDecryptFromFile(String path) throws IOException {
		String content = new String(Files.readAllBytes(Paths.get(path)), Charset.defaultCharset());
		// ISO-8859-1 maps each char 0..255 back to one byte, undoing cryptDecrypt's byte-to-char
		// step.
		return cryptDecrypt(content.getBytes(StandardCharsets.ISO_8859_1));
	}
}
