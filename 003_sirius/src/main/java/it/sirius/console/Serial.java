/*
 * Wraps one shared jSSC serial port behind static methods that talk to a device: opening and
 * closing the link, sending command frames built by Commands, and waiting for replies. Replies are
 * taken from the circular rxBuffer, from rxOut up to rxIn, wrapping at RX_BUFFER_LENGTH. Each byte
 * is fed to Commands.analizePacket until a complete packet with an expected code arrives or the
 * shared TimeoutTimer.timeout counter, reset at the start of each wait, reaches the limit.
 * openConnection must run before any send or read, because those dereference serialPort directly.
 * The database readers combine send and wait into loops.
 */
package it.sirius.console;

import it.sirius.db.Database;

import javax.swing.JProgressBar;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

public class Serial {

	private static SerialPort serialPort;

	/**
	 * Circular receive buffer: rxOut is the next unread index, and rxOut equal to rxIn means
	 * nothing is unread.
	 */
	public static final int RX_BUFFER_LENGTH = 1024;
	public static byte[] rxBuffer = new byte[RX_BUFFER_LENGTH];
	public static int rxIn;
	public static int rxOut;
	/**
	 * When true, the single-code getSerialResponse asks analizePacket to parse raw data;
	 * sendBleCommand sets it only for one exchange.
	 */
	private static boolean RAW_DATA = false;

	public static TimeoutTimer timer;
	public static SerialReceiver sr;

	/**
	 * Replaces any previous serialPort reference, then throws if the port cannot be opened or set
	 * to 8 data bits, 1 stop bit and no parity.
	 */
	public static void openConnection(String portName, int baudrate) throws SerialPortException {
		serialPort = new SerialPort(portName);
		if (!serialPort.openPort()) {
			throw new SerialPortException(serialPort, "openConnection", "cannot open port");
		}
		if (!serialPort.setParams(baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE)) {
			throw new SerialPortException(serialPort, "openConnection", "cannot set params");
		}
		sr = new SerialReceiver();
		serialPort.addEventListener(sr);

		rxIn = 0;
		rxOut = 0;

		// A fresh TimeoutTimer is created per connection; closeConnection stops it and clears the
		// reference.
		timer = new TimeoutTimer();
	}

	public static boolean isOpened() {
		if (serialPort != null && serialPort.isOpened()) {
			return true;
		}
		return false;
	}

	/**
	 * Runs every close step even when an earlier one fails, keeps only the first
	 * SerialPortException and rethrows it at the end. The call waits 500 ms, or 1000 ms when a
	 * port was open, before returning or throwing.
	 */
	public static void closeConnection() throws InterruptedException, SerialPortException {
		SerialPortException exception = null;		
		if (timer != null) {
			timer.stopTimer();
			timer = null;
		}
		if (serialPort != null && serialPort.isOpened()) {
			try {
				serialPort.purgePort(SerialPort.PURGE_TXCLEAR | SerialPort.PURGE_RXCLEAR);
			}
			catch (SerialPortException e) {
				exception = e;
			}
			try {
				serialPort.removeEventListener();
			}
			catch (SerialPortException e) {
				// Matches jSSC's exception-type text, so only that exact no-listener error is
				// ignored.
				if (!e.getExceptionType().equals("Can't remove event listener, because listener not added.")) {
					if (exception == null) {
						exception = e;
					}
				}
			}
			try {
				serialPort.closePort();
			}
			catch (SerialPortException e) {
				if (exception == null) {
					exception = e;
				}
			}
			finally {
				// The reference is cleared even when closePort fails, so isOpened reports false
				// afterwards.
				Thread.sleep(500);
				serialPort = null;
			}
		}
		Thread.sleep(500);
		if (exception != null) {
			throw exception;
		}
	}

	//-----------------------------------------------------------------------------------
	/**
	 * Chiude la seriale, ma non gestisce errori.
	 */
	public static void close() {
		try {
			if (serialPort != null && serialPort.isOpened()) {
				try {
					serialPort.removeEventListener();
				}
				catch (Exception e) {}
				try {
					serialPort.closePort();
				}
				catch (Exception e) {}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requires a port set by openConnection; a jSSC failure is reported as false.
	 */
	public static boolean purge() {
		boolean result = true;
		try {
			result = serialPort.purgePort(SerialPort.PURGE_TXCLEAR | SerialPort.PURGE_RXCLEAR);
		}
		catch (SerialPortException e) {
			result = false;
		}
		return result;
	}

	public static byte[] readBytes(int bytesCount) throws SerialPortException, SerialPortTimeoutException {
		return serialPort.readBytes(bytesCount);
	}

	public static boolean writeBytes(byte[] bytes) throws SerialPortException {
		return serialPort.writeBytes(bytes);
	}

	public static int getInputBufferBytesCount() throws SerialPortException {
		return serialPort.getInputBufferBytesCount();
	}

	public static boolean sendOnDb(int value) {
		boolean result = false;
		try {
			byte[] bytes = Commands.getCommandSendOnDb(value);
			result = serialPort.writeBytes(bytes);
		}
		catch (SerialPortException e) {
			result = false;
		}
		return result;
	}

	/**
	 * Each send method returns the write result and turns a SerialPortException into false. None
	 * waits for the reply; callers fetch it with getSerialResponse.
	 */
	public static boolean sendReboot() {
		boolean result = false;
		try {
			byte[] bytes = Commands.getCommandSendReboot();
			result = writeBytes(bytes);
		}
		catch (SerialPortException e) {
			result = false;
		}
		return result;
	}

	public static boolean sendWhoAmI() {
		boolean result = false;
		try {
			byte[] bytes = Commands.getCommandSendWhoAmI();
			result = writeBytes(bytes);
		}
		catch (SerialPortException e) {
			result = false;
		}
		return result;
	}

	public static boolean sendJumpToApplication() {
		boolean result = false;
		try {
			byte[] bytes = Commands.getCommandSendJump();
			result = writeBytes(bytes);
		}
		catch (SerialPortException e) {
			result = false;
		}
		return result;
	}

	/**
	 * Catches every Exception, so errors while building the command also come back as false.
	 */
	public static boolean sendSetJumpFlag(byte value) {
		boolean result = false;
		try {
			byte[] bytes = Commands.getCommandSendSetJumpFlag(value);
			result = writeBytes(bytes);
		}
		catch (Exception e) {
			result = false;
		}
		return result;
	}

	public static boolean sendUploadStart() {
		boolean result = false;
		try {
			byte[] bytes = Commands.getCommandSendUploadStart();
			result = writeBytes(bytes);
		}
		catch (SerialPortException e) {
			result = false;
		}
		return result;
	}

	//-----------------------------------------------------------------------------------
    public static boolean sendUploadReady(int blockNumber) {
        boolean result = false;
        try {
            byte[] bytes = Commands.getCommandUploadReady(blockNumber);
            result = writeBytes(bytes);
        }
        catch (SerialPortException e) {
            result = false;
        }
        return result;
    }

	/**
	 * As with sendSetJumpFlag, any exception, including one from building the frame, yields false.
	 */
	public static boolean sendUploadFrame(byte[] frame) {
		boolean result = false;
		try {
			byte[] bytes = Commands.getCommandUploadFrame(frame);
			result = writeBytes(bytes);
		}
		catch (Exception e) {
			result = false;
		}
		return result;
	}

	public static boolean sendReadVarString(String name) {
		try {
			byte[] bytes = Commands.getCommandsendReadVarString(name);
			return serialPort.writeBytes(bytes);
		}
		catch (SerialPortException e) {
			return false;
		}
	}

	public static boolean sendWriteVarString(String name, String value) {
		try {
			return serialPort.writeBytes(Commands.getCommandSendWriteVarString(name, value));
		}
		catch (SerialPortException e) {
			return false;
		}
	}

	//-----------------------------------------------------------------------------------
	public static DataPacket getSerialResponse(byte command, long timeout) throws Exception {
		DataPacket dp = null;
		byte b;
		long time = 0;
		TimeoutTimer.timeout = 0;
		Commands.packet = null;
		while (time < timeout) {
			while (rxOut != rxIn) {
				// Reads, then wraps: after consuming index 1023, rxOut goes back to 0.
				b = rxBuffer[rxOut++];
				if (rxOut >= RX_BUFFER_LENGTH) {
					rxOut = 0;
				}
				if (Commands.analizePacket(b, new byte[] { command }, RAW_DATA)) {
					dp = Commands.packet;
					time = 0;
					TimeoutTimer.timeout = 0;
					return dp;
				}
				// Sleeps 1 ms per byte consumed, so draining a full 1024-byte buffer takes at
				// least about a second.
				Thread.sleep(1);
			}
			if (rxOut == rxIn) {
				Thread.sleep(1);
			}
			// Elapsed time is sampled only after the buffer has been drained.
			time = TimeoutTimer.timeout;
		}
		time = 0;
		TimeoutTimer.timeout = 0;
		return dp;
	}

    public static boolean sendDisplayReboot() {
        boolean result = false;
        try {
            byte[] bytes = Commands.getCommandSendDisplayReboot();
            result = serialPort.writeBytes(bytes);
        }
        catch (SerialPortException e) {
            result = false;
        }
        return result;
    }

    public static boolean sendDisplayUpdateReady() {
        boolean result = false;
        try {
            byte[] bytes = Commands.getCommandSendDisplayUpdateReady();
            result = serialPort.writeBytes(bytes);
        }
        catch (SerialPortException e) {
            result = false;
        }
        return result;
    }

    public static boolean sendDisplayUpdateEOT() {
        boolean result = false;
        try {
            byte[] bytes = Commands.getCommandSendDisplayUpdateEOT();
            result = serialPort.writeBytes(bytes);
        }
        catch (SerialPortException e) {
            result = false;
        }
        return result;
    }

    public static boolean sendDisplayUdpateEnd() {
        boolean result = false;
        try {
            byte[] bytes = Commands.getCommandSendDisplayUpdateEnd();
            result = serialPort.writeBytes(bytes);
        }
        catch (SerialPortException e) {
            result = false;
        }
        return result;
    }

	/**
	 * Sends plain text instead of a framed command. It drops unread data by zeroing both indices,
	 * switches to raw parsing and waits up to 1000 for a reply. It succeeds only when the trimmed
	 * reply text ends with "00"; for example, a reply of "OK 00\r\n" trims to "OK 00" and returns
	 * true.
	 */
	public static boolean sendBleCommand(String command) {
		boolean result = false;
		try {
			rxIn = 0;
			rxOut = 0;
			RAW_DATA = true;
			if (serialPort.writeBytes(command.getBytes())) {

				// applico timeout
				DataPacket sp = getSerialResponse((byte)0x00, 1000);
				if (sp != null) {
					String tmp = new String(sp.data);
					tmp = tmp.trim();
					if (tmp.endsWith("00")) {
						result = true;
					}
					else {
						result = false;
					}
				}
			}
			// Raw mode is switched off on every path, including a failed write or a timeout.
			RAW_DATA = false;
		}
		catch (Exception e) {
			// back to packet mode, as after a reply
			RAW_DATA = false;
			result = false;
		}
		return result;
	}

	public static boolean sendDbType() {
		boolean result = false;
		try {
			byte[] bytes = Commands.getCommandSendDbType();
			result = writeBytes(bytes);
		}
		catch (SerialPortException e) {
			result = false;
		}
		return result;
	}

	/**
	 * Returns -1 when no 0x12 reply arrives within 100, and also when the reply text is not a
	 * number, since the parse error is caught while ver is still -1.
	 */
	public static float getDatabaseVersion() {
		float ver = -1;
		sendDbType();
		try {
			DataPacket sp = getSerialResponse((byte)0x12, 100);

			if (sp == null)
				return ver;
			String version = new String(sp.data);
			ver = Float.parseFloat(version);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ver;
	}

	public static boolean sendReadDb(int index, boolean extended) {
		boolean result = false;
		try {
			result = serialPort.writeBytes(Commands.getCommandSendReadDb(index, extended));
		}
		catch (SerialPortException e) {
			result = false;
		}
		return result;
	}

	/**
	 * Reads up to 1700 entries one index at a time, moving on only after a reply has been parsed
	 * into db. A reply with len 0 ends the read early. Five failures in a row return null, and any
	 * success resets the count. A version below 0 clears dnPresent, and 1.05 or above enables
	 * extended requests; versions from 0 up to 1.05 keep dnPresent true without extended.
	 */
	public static Database getDatabase(JProgressBar pb) {
		
		int retry = 0;
		boolean dnPresent = true;
		boolean extended = false;
		DataPacket sp;
		float dbVersion = getDatabaseVersion();
		System.out.println("Database version = " + dbVersion);
		if (dbVersion < 0) {
			dnPresent = false;
		}
		if (dbVersion >= 1.05f) {
			dnPresent = true;
			extended = true;
		}
		Database db = new Database(dbVersion, dnPresent);

		int index = 0;

		while (index < 1700) {
			try {
				System.out.println("index = " + index);
				// Only the send holds the Serial.class lock; the wait for the reply runs outside
				// it.
				synchronized (Serial.class) {
					sendReadDb(index, extended);
				}
				// Accepts a reply with any of the codes 0x04, 0x08 or 0x23.
				sp = getSerialResponse(new byte[] { 0x04, 0x08, 0x23 }, 500);
				if (sp != null) {
					if (sp.len == 0) {
						break;
					}
					Commands.analizeCmdRdDb(sp, db);
					if (pb != null) {
						pb.setValue(index);
					}
					retry = 0;
					index++;
				}
				else {
					retry++;
				}
			}
			catch (Exception e) {
				retry++;
			}
			if (retry == 5) {
				db = null;
				break;
			}
		}
		if (pb != null) {
			// The bar is filled to 1700 even when reading stopped early or failed.
			pb.setValue(1700);
		}
		return db;
	}

	//-----------------------------------------------------------------------------------
	public static DataPacket getSerialResponse(byte[] commands, long timeout) throws Exception {
		DataPacket dp = null;
		byte b;
		long time = 0;
		TimeoutTimer.timeout = 0;
		while (time < timeout) {
			while (rxOut != rxIn) {
				b = rxBuffer[rxOut++];
				if (rxOut >= RX_BUFFER_LENGTH) {
					rxOut = 0;
				}
				if (Commands.analizePacket(b, commands)) {
					dp = Commands.packet;
					time = 0;
					TimeoutTimer.timeout = 0;
					return dp;
				}
				Thread.sleep(1);
			}
			// Sleeps 1 ms after every drain pass, even when bytes were just consumed.
			Thread.sleep(1);
			time = TimeoutTimer.timeout;
		}
		time = 0;
		TimeoutTimer.timeout = 0;
		return dp;
	}

	public static boolean isNewWriteMethod() {
		boolean result = false;
		// se la lettura per nome di HWVer riceve risposta, il nuovo metodo e' supportato
		sendReadVarString("HWVer");
		try {
			// Only the arrival of a 0x16 reply within 100 matters; its content is not checked.
			if (getSerialResponse((byte)0x16, 100) != null) {
				result = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return result;
	}

	//-----------------------------------------------------------------------------------
	public static Variable getCoexVariable(int index, boolean isDnPresent, boolean extended) {
		Variable v = null;
		DataPacket sp;
		try {
			sendReadDb(index, extended);
			sp = getSerialResponse(new byte[] { 0x04, 0x08, 0x23 }, 200);
			if (sp != null) {
				v = Commands.analizeCoexVariable(sp, isDnPresent);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}
	
	public static boolean sendWriteVar(int index, byte[] value, int size, boolean extended) {
        boolean result = false;
        try {
            byte[] bytes = Commands.getCommandSendWriteVar(index, value, size, extended);
            result = serialPort.writeBytes(bytes);
        }
        catch (SerialPortException e) {
            result = false;
        }
        return result;
	}
	
	/**
	 * Best-effort teardown that ignores every error and also runs when the port is not open. It
	 * always nulls serialPort and waits 1 s, and it leaves timer untouched.
	 */
	public static void forceClose() {
		try {
			if (serialPort != null) {
				try {
					serialPort.removeEventListener();
				}
				catch (Exception e) {}
				try {
					serialPort.purgePort(SerialPort.PURGE_TXCLEAR | SerialPort.PURGE_RXCLEAR);
				}
				catch (Exception e) {}
				try {
					serialPort.closePort();
				}
				catch (Exception e) {}
			}
		}
		catch (Exception e) {}
		serialPort = null;
		try {
			Thread.sleep(1000);
		}
		catch (InterruptedException e) {}
	}
}
