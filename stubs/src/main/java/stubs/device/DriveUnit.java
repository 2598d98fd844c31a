package stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the e-bike drive unit (motor board with its bootloader, the display and the BLE card
 * behind it), which cannot be had here. It speaks the device side of the serial protocol over
 * stdin/stdout, so that socat can bridge it to a pseudo-terminal (stubs/run-device.sh); logging goes
 * to stderr only. Its variables live in a data file ({@link BikeData}), given as the only argument.
 * <p>
 * Frames (both directions): [cmd][len][payload][xor of all previous bytes]. Behaviour:
 * <ul>
 * <li>read/write variable by name (0x15 -> 0x16 "name value"; 0x01 "name value" -> stored, 0x02;
 * no reply when the variable holds a number and the value is not one);
 * "al.erase" 1 clears al.tab[0..7]; a variable named in stub.keepOnWrite is acknowledged but keeps
 * its value (a unit that does not take it); database type 0x11 -> 0x12; database entry 0x03 -> 0x04/0x23
 * "name;value" (len 0 past the last variable).</li>
 * <li>reboot 0xA0 enters the bootloader (FWVer = stub.biosFWVer, the application version kept in
 * stub.appFWVer; with stub.ignoreReboot=1 the reboot is ignored: a unit that never enters it);
 * there upload start 0xB0 -> 0xB1 header, upload ready 0xA4 -> 0xB2 "K", upload
 * frames 0xA5 [page hi][page lo][128 bytes] -> 0xB3 "K" ("N" on a bad xor); set-jump-flag(1) 0xA3
 * then jump 0xA2 starts the uploaded image (FWVer = its text up to the first 0x00, image kept in
 * "<base>.motor.bin") or, with nothing uploaded, the old application.</li>
 * <li>display update: 0x40 -> page count then page indexes (the first stub.displayErased of them:
 * fewer is a display that stops answering while erasing), 0x41 -> "C", start frames 0x42 -> "N"
 * each, then "6" and "C", data frames 0x43 -> "N" each and "6" after each packet [n][255-n][data],
 * EOT 0x45, end 0x46 -> "END": the image is kept in "<base>.display.bin" and its text up to the
 * first 0x00 becomes displayFw.</li>
 * <li>BLE card: writing USB_Trough_BT 1 with mode_BT 1 routes the line to the card, which speaks AT
 * text: each line "...\r\n" is answered "\n00\r" ("\n01\r" on error); the hex of the at+fwrh lines
 * between at+fow "$autorun$" and at+fcl is the new card application (kept in "<base>.ble.bin", its
 * text up to the first 0x00 becomes btFwVer). After at+fcl the card restarts and the line is the
 * drive unit's again (USB_Trough_BT 0); so it is also after 30 s without any AT line. Lines
 * starting with the text of stub.bleError (empty: none) are answered "\n01\r".</li>
 * </ul>
 */
public class DriveUnit {
	// richieste dall'host
	static final int WRITE_VAR_STRING = 0x01, READ_DB = 0x03, WRITE_VAR = 0x05, DB_TYPE = 0x11, READ_VAR_STRING = 0x15,
			ON_DB = 0x30, DISPLAY_REBOOT = 0x40, DISPLAY_READY = 0x41, DISPLAY_START = 0x42, DISPLAY_DATA = 0x43,
			DISPLAY_EOT = 0x45, DISPLAY_END = 0x46, REBOOT = 0xA0, WHO_AM_I = 0xA1, JUMP = 0xA2, SET_JUMP_FLAG = 0xA3,
			UPLOAD_READY = 0xA4, UPLOAD_FRAME = 0xA5, UPLOAD_START = 0xB0;
	static final int[] REQUESTS = { WRITE_VAR_STRING, READ_DB, WRITE_VAR, DB_TYPE, READ_VAR_STRING, ON_DB, DISPLAY_REBOOT,
			DISPLAY_READY, DISPLAY_START, DISPLAY_DATA, DISPLAY_EOT, DISPLAY_END, REBOOT, WHO_AM_I, JUMP, SET_JUMP_FLAG,
			UPLOAD_READY, UPLOAD_FRAME, UPLOAD_START };
	// risposte
	static final int ACK = 0x02, DB_ENTRY = 0x04, DB_TYPE_REPLY = 0x12, VAR_STRING = 0x16, DB_ENTRY_EXT = 0x23,
			HEADER = 0xB1, UPLOAD_READY_REPLY = 0xB2, UPLOAD_FRAME_REPLY = 0xB3;

	static final int PAGE_SIZE = 128;
	static final long BYTE_TIMEOUT_MS = 500;
	static final long RAW_IDLE_MS = 30000;

	private final BikeData bike;
	private final OutputStream out;
	private final BlockingQueue<Integer> rx = new LinkedBlockingQueue<>();

	// bootloader
	private int jumpFlag = 0;
	private byte[] flash;
	private boolean[] written;

	// display
	private ByteArrayOutputStream dispStart;
	private ByteArrayOutputStream dispPacket;
	private ByteArrayOutputStream dispImage;
	private int dispDataSize;
	private int dispBinSize;
	private int dispPacketNumber;

	// BLE (modo raw, testo AT)
	private boolean raw = false;
	private long rawActivity;
	private final StringBuilder line = new StringBuilder();
	private String bleFile;
	private ByteArrayOutputStream bleData;

	public DriveUnit(BikeData bike, InputStream in, OutputStream out) {
		this.bike = bike;
		this.out = out;
		Thread reader = new Thread(() -> {
			try {
				int b;
				while ((b = in.read()) >= 0) {
					rx.add(b);
				}
			} catch (IOException e) {
				log("read error: " + e);
			}
			rx.add(-1);
		}, "rx");
		reader.setDaemon(true);
		reader.start();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: java stubs.device.DriveUnit <data file>");
			System.exit(2);
		}
		OutputStream out = new FileOutputStream(FileDescriptor.out);
		System.setOut(System.err); // stdout is the serial line only
		DriveUnit unit = new DriveUnit(new BikeData(Paths.get(args[0])), System.in, out);
		log("ready, data file " + args[0] + ", FWVer " + unit.bike.get("FWVer"));
		unit.run();
		log("input closed, exit");
	}

	/** Serves requests until the input ends. */
	public void run() throws Exception {
		while (true) {
			Integer b = rx.poll(1, TimeUnit.SECONDS);
			if (raw && System.currentTimeMillis() - rawActivity > RAW_IDLE_MS) {
				leaveRaw("no AT command for " + RAW_IDLE_MS / 1000 + " s");
			}
			if (b == null) {
				continue;
			}
			if (b < 0) {
				return;
			}
			if (raw) {
				rawByte(b);
			} else {
				frame(b);
			}
		}
	}

	static void log(String s) {
		System.err.println(LocalTime.now() + " DriveUnit: " + s);
	}

	// -----------------------------------------------------------------------------------
	// frame

	private int next() throws InterruptedException {
		Integer b = rx.poll(BYTE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		return b == null ? -1 : b;
	}

	private void frame(int cmd) throws Exception {
		boolean known = false;
		for (int r : REQUESTS) {
			known |= r == cmd;
		}
		if (!known) {
			log(String.format("skipped byte 0x%02X", cmd));
			return;
		}
		int len = next();
		byte[] p = new byte[Math.max(len, 0)];
		int x = cmd ^ len;
		for (int i = 0; i < p.length && len >= 0; i++) {
			int b = next();
			if (b < 0) {
				len = -1;
			}
			p[i] = (byte) b;
			x ^= b;
		}
		int check = len < 0 ? -1 : next();
		if (check < 0) {
			log(String.format("incomplete frame 0x%02X dropped", cmd));
			return;
		}
		if ((x & 0xFF) != check) {
			log(String.format("frame 0x%02X with wrong xor dropped", cmd));
			if (cmd == UPLOAD_FRAME && inBootloader()) {
				reply(UPLOAD_FRAME_REPLY, "N");
			} else if (cmd == DISPLAY_START || cmd == DISPLAY_DATA) {
				reply(cmd, "E");
			}
			return;
		}
		request(cmd, p);
	}

	private void reply(int cmd, byte[] payload) throws IOException {
		byte[] f = new byte[payload.length + 3];
		f[0] = (byte) cmd;
		f[1] = (byte) payload.length;
		System.arraycopy(payload, 0, f, 2, payload.length);
		byte x = 0;
		for (int i = 0; i < f.length - 1; i++) {
			x ^= f[i];
		}
		f[f.length - 1] = x;
		out.write(f);
		out.flush();
	}

	private void reply(int cmd, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
		reply(cmd, Arrays.copyOf(b, Math.min(b.length, 255)));
	}

	private static int u16(byte[] p, int i) {
		return ((p[i] & 0xFF) << 8) | (p[i + 1] & 0xFF);
	}

	private void request(int cmd, byte[] p) throws Exception {
		String text = new String(p, StandardCharsets.ISO_8859_1);
		switch (cmd) {
		case READ_VAR_STRING: {
			String name = text.trim();
			reply(VAR_STRING, name + " " + bike.get(name, ""));
			break;
		}
		case WRITE_VAR_STRING: {
			int sp = text.indexOf(' ');
			String name = (sp < 0 ? text : text.substring(0, sp)).trim();
			String value = sp < 0 ? "" : text.substring(sp + 1).trim();
			if (isNumber(bike.get(name, "")) && !isNumber(value)) {
				log("write refused, not a number: " + name + " " + value);
				break;
			}
			writeVariable(name, value);
			reply(ACK, new byte[0]);
			if (name.equals("USB_Trough_BT") && value.equals("1") && "1".equals(bike.get("mode_BT"))) {
				raw = true;
				rawActivity = System.currentTimeMillis();
				line.setLength(0);
				log("line routed to the BLE card (AT text)");
			}
			break;
		}
		case DB_TYPE:
			reply(DB_TYPE_REPLY, bike.get("stub.dbVersion", "1.05"));
			break;
		case READ_DB: {
			List<String> names = bike.variableNames();
			int idx = p.length >= 2 ? u16(p, 0) : -1;
			String entry = idx >= 0 && idx < names.size() ? names.get(idx) + ";" + bike.get(names.get(idx)) : "";
			reply(p.length > 2 && p[2] != 0 ? DB_ENTRY_EXT : DB_ENTRY, entry);
			break;
		}
		case WRITE_VAR: {
			// [idx hi][idx lo][ext][size][valore big-endian]
			List<String> names = bike.variableNames();
			int idx = p.length >= 4 ? u16(p, 0) : -1;
			if (idx >= 0 && idx < names.size()) {
				long v = 0;
				for (int i = 4; i < p.length; i++) {
					v = (v << 8) | (p[i] & 0xFF);
				}
				writeVariable(names.get(idx), Long.toString(v));
			}
			break;
		}
		case ON_DB:
			log("database on " + (p.length > 0 ? p[0] : -1));
			break;
		case WHO_AM_I:
			log("who am I");
			break;
		case REBOOT:
			if ("1".equals(bike.get("stub.ignoreReboot"))) {
				log("reboot ignored (stub.ignoreReboot)");
				break;
			}
			if (!inBootloader()) {
				bike.set("stub.appFWVer", bike.get("FWVer", ""));
			}
			bike.set("FWVer", bike.get("stub.biosFWVer", "MRC2-BIOS-1.00"));
			flash = null;
			jumpFlag = 0;
			log("reboot: bootloader, FWVer " + bike.get("FWVer"));
			break;
		case SET_JUMP_FLAG:
			jumpFlag = p.length > 0 ? p[0] : 0;
			break;
		case JUMP:
			jump();
			break;
		case UPLOAD_START:
			if (inBootloader()) {
				reply(HEADER, bike.get("stub.hardware", "MRC2") + ";" + bike.get("stub.preparation", "STD") + ";"
						+ bike.get("stub.version", "100") + ";" + bike.get("stub.micro", "XMC4400"));
			}
			break;
		case UPLOAD_READY:
			if (inBootloader() && p.length >= 2) {
				int n = u16(p, 0);
				flash = new byte[n * PAGE_SIZE];
				Arrays.fill(flash, (byte) 0xFF);
				written = new boolean[n];
				log("upload of " + n + " pages");
				reply(UPLOAD_READY_REPLY, "K");
			}
			break;
		case UPLOAD_FRAME:
			if (inBootloader()) {
				int page = p.length == PAGE_SIZE + 2 ? u16(p, 0) : -1;
				if (flash == null || page < 0 || page >= written.length) {
					reply(UPLOAD_FRAME_REPLY, "E");
				} else {
					System.arraycopy(p, 2, flash, page * PAGE_SIZE, PAGE_SIZE);
					written[page] = true;
					reply(UPLOAD_FRAME_REPLY, "K");
				}
			}
			break;
		case DISPLAY_REBOOT: {
			int pages = Integer.parseInt(bike.get("stub.displayErasePages", "8"));
			dispStart = null;
			dispImage = null;
			reply(DISPLAY_REBOOT, Integer.toString(pages));
			int erased = Integer.parseInt(bike.get("stub.displayErased", Integer.toString(pages)));
			for (int i = 0; i < erased; i++) {
				Thread.sleep(20);
				reply(DISPLAY_REBOOT, Integer.toString(i));
			}
			log("display erased (" + pages + " pages)");
			break;
		}
		case DISPLAY_READY:
			dispStart = new ByteArrayOutputStream();
			reply(DISPLAY_READY, "C");
			break;
		case DISPLAY_START:
			displayStart(p);
			break;
		case DISPLAY_DATA:
			displayData(p);
			break;
		case DISPLAY_EOT:
			log("display EOT, " + (dispImage == null ? 0 : dispImage.size()) + " bytes received");
			break;
		case DISPLAY_END:
			displayEnd();
			break;
		default:
			break;
		}
	}

	private void writeVariable(String name, String value) throws IOException {
		bike.logWrite(name, value);
		if (name.equals("al.erase")) {
			if (value.equals("1")) {
				for (int i = 0; i < 8; i++) {
					bike.set("al.tab[" + i + "]", "0");
				}
				log("alarms erased");
			}
		} else if (!(" " + bike.get("stub.keepOnWrite", "") + " ").contains(" " + name + " ")) {
			bike.set(name, value);
		}
	}

	private static boolean isNumber(String s) {
		try {
			Double.parseDouble(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private boolean inBootloader() {
		return bike.get("FWVer", "").toUpperCase().contains("BIOS");
	}

	// -----------------------------------------------------------------------------------
	// bootloader

	private void jump() throws IOException {
		if (!inBootloader() || jumpFlag != 1) {
			log("jump ignored (flag " + jumpFlag + ")");
			return;
		}
		String fw = bike.get("stub.appFWVer", "");
		if (flash != null) {
			boolean complete = true;
			for (boolean w : written) {
				complete &= w;
			}
			String version = complete ? imageVersion(flash) : null;
			if (version == null) {
				log("jump refused: " + (complete ? "image without version" : "image incomplete") + ", stays in the bootloader");
				return;
			}
			Files.write(bike.sibling(".motor.bin"), flash);
			fw = version;
		}
		flash = null;
		jumpFlag = 0;
		bike.set("FWVer", fw);
		log("jump to application, FWVer " + fw);
	}

	/** Text at the start of an image, up to the first 0x00 (printable ASCII only), or null. */
	static String imageVersion(byte[] img) {
		int n = 0;
		while (n < img.length && n < 64 && img[n] != 0) {
			if ((img[n] & 0xFF) < 0x20 || (img[n] & 0xFF) > 0x7E) {
				return null;
			}
			n++;
		}
		return n > 0 && n < img.length && img[n] == 0 ? new String(img, 0, n, StandardCharsets.US_ASCII) : null;
	}

	// -----------------------------------------------------------------------------------
	// display

	private void displayStart(byte[] p) throws IOException {
		if (dispStart == null) {
			reply(DISPLAY_START, "E");
			return;
		}
		dispStart.write(p);
		reply(DISPLAY_START, "N");
		if (dispStart.size() >= 8) {
			byte[] s = dispStart.toByteArray();
			dispDataSize = (u16(s, 0) << 16) | u16(s, 2);
			dispBinSize = (u16(s, 4) << 16) | u16(s, 6);
			dispStart = null;
			dispImage = new ByteArrayOutputStream();
			dispPacket = new ByteArrayOutputStream();
			dispPacketNumber = 1;
			log("display upload: " + dispBinSize + " bytes in blocks of " + dispDataSize);
			reply(DISPLAY_START, "6");
			reply(DISPLAY_START, "C");
		}
	}

	private void displayData(byte[] p) throws IOException {
		if (dispImage == null) {
			reply(DISPLAY_DATA, "E");
			return;
		}
		if (dispImage.size() == 0 && dispPacket.size() == 0) {
			log("display data in frames of " + p.length + " bytes");
		}
		dispPacket.write(p);
		reply(DISPLAY_DATA, "N");
		if (dispPacket.size() >= dispDataSize + 2) {
			byte[] k = dispPacket.toByteArray();
			dispPacket.reset();
			int n = k[0] & 0xFF;
			if (k.length != dispDataSize + 2 || n != (dispPacketNumber & 0xFF) || (k[1] & 0xFF) != 255 - n) {
				log("display packet " + n + " refused (expected " + (dispPacketNumber & 0xFF) + ")");
				reply(DISPLAY_DATA, "E");
				return;
			}
			dispImage.write(k, 2, dispDataSize);
			dispPacketNumber++;
			reply(DISPLAY_DATA, "6");
		}
	}

	private void displayEnd() throws IOException {
		byte[] img = dispImage == null ? new byte[0] : dispImage.toByteArray();
		String version = img.length >= dispBinSize && dispBinSize > 0 ? imageVersion(img) : null;
		dispImage = null;
		if (version == null) {
			log("display end: image incomplete or without version, " + img.length + " of " + dispBinSize + " bytes");
			reply(DISPLAY_END, "ERR");
			return;
		}
		Files.write(bike.sibling(".display.bin"), Arrays.copyOf(img, dispBinSize));
		bike.set("displayFw", version);
		log("display restarted, displayFw " + version);
		reply(DISPLAY_END, "END");
	}

	// -----------------------------------------------------------------------------------
	// BLE (AT)

	private void rawByte(int b) throws IOException {
		if (b != '\n') {
			line.append((char) b);
			return;
		}
		String cmd = line.toString().trim();
		line.setLength(0);
		if (cmd.isEmpty()) {
			return;
		}
		rawActivity = System.currentTimeMillis();
		boolean ok = at(cmd);
		// stub.bleError: the card answers "01" to the lines starting with it (the host's error path)
		String refused = bike.get("stub.bleError", "");
		if (!refused.isEmpty() && cmd.toLowerCase().startsWith(refused.toLowerCase())) {
			ok = false;
		}
		out.write((ok ? "\n00\r" : "\n01\r").getBytes(StandardCharsets.US_ASCII));
		out.flush();
		if (ok && cmd.equalsIgnoreCase("at+fcl")) {
			leaveRaw("BLE card restarted");
		}
	}

	private boolean at(String cmd) throws IOException {
		String lower = cmd.toLowerCase();
		if (lower.equals("at")) {
			return true;
		} else if (lower.startsWith("at&f")) {
			bleFile = null;
			bleData = null;
			return true;
		} else if (lower.startsWith("at+fow ")) {
			bleFile = unquote(cmd.substring(7));
			bleData = new ByteArrayOutputStream();
			return true;
		} else if (lower.startsWith("at+fwrh ") && bleData != null) {
			String hex = unquote(cmd.substring(8));
			if (hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*")) {
				return false;
			}
			for (int i = 0; i < hex.length(); i += 2) {
				bleData.write(Integer.parseInt(hex.substring(i, i + 2), 16));
			}
			return true;
		} else if (lower.equals("at+fcl") && bleData != null) {
			byte[] img = bleData.toByteArray();
			bleData = null;
			log("BLE file " + bleFile + " written, " + img.length + " bytes");
			if (bleFile.equals("$autorun$")) {
				Files.write(bike.sibling(".ble.bin"), img);
				String version = imageVersion(img);
				if (version != null) {
					bike.set("btFwVer", version);
					log("BLE application btFwVer " + version);
				}
			}
			return true;
		}
		return false;
	}

	private static String unquote(String s) {
		s = s.trim();
		return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
	}

	private void leaveRaw(String why) throws IOException {
		raw = false;
		line.setLength(0);
		bleFile = null;
		bleData = null;
		bike.set("USB_Trough_BT", "0");
		log("line back to the drive unit: " + why);
	}
}
