/*
 * Exercises Serial's static receive ring directly. A feeder thread writes frame bytes at rxIn, one
 * per millisecond, wrapping to 0 at RX_BUFFER_LENGTH, while getSerialResponse reads from rxOut
 * waiting for a given command code. The tests share this static state, so each one resets rxIn and
 * rxOut first. The timer is shared by the whole class.
 */
package it.sirius.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sirius.hardware.frames.DisplayPacket;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Risposte della scheda scritte byte per byte nel buffer circolare di Serial (come SerialReceiver),
 * lette da Serial.getSerialResponse con il TimeoutTimer che openConnection crea.
 */
class SerialResponseTest {

	@BeforeAll
	static void startTimer() {
		// getSerialResponse uses Serial.timer. It is created once here for all tests and stopped
		// and cleared after the last one.
		Serial.timer = new TimeoutTimer();
	}

	@AfterAll
	static void stopTimer() {
		Serial.timer.stopTimer();
		Serial.timer = null;
	}

	/**
	 * A frame is built with DisplayPacket from the command code, the ASCII payload and 255, then
	 * taken with getFrame(0).
	 */
	private static byte[] frame(int cmd, String payload) {
		byte[] data = payload.getBytes(StandardCharsets.US_ASCII);
		return new DisplayPacket((byte) cmd, data, (short) 255).getFrame(0);
	}

	/** Scrive i byte a rxIn, uno per millisecondo, da un altro thread. */
	private static Thread feed(byte[] bytes) {
		Thread t = new Thread(() -> {
			try {
				for (byte b : bytes) {
					// The byte is stored before rxIn is advanced, so the reader never sees an
					// index ahead of the data. For example, with rxIn at RX_BUFFER_LENGTH - 1 the
					// byte goes there and rxIn becomes 0.
					int in = Serial.rxIn;
					Serial.rxBuffer[in++] = b;
					Serial.rxIn = (in >= Serial.RX_BUFFER_LENGTH) ? 0 : in;
					// The 1 ms pause makes the reply arrive over time while getSerialResponse is
					// already polling.
					Thread.sleep(1);
				}
			}
			catch (InterruptedException e) {}
		});
		t.start();
		return t;
	}

	@Test
	void replyIsReturnedAfterNoiseAcrossTheBufferEnd() throws Exception {
		// vicino alla fine del buffer, cosi' il frame attraversa il ritorno a 0
		Serial.rxIn = Serial.RX_BUFFER_LENGTH - 5;
		// rxOut equal to rxIn marks the ring as empty.
		Serial.rxOut = Serial.rxIn;
		byte[] bad = frame(0x16, "HWVer XXX");
		// The corrupted frame has the expected code 0x16, so it must be rejected on its content
		// before the good frame that follows is returned.
		bad[bad.length - 1] ^= 0x5A;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(frame(0x02, "OK"));
		stream.write(bad);
		stream.write(frame(0x16, "HWVer MRC2"));
		Thread feeder = feed(stream.toByteArray());

		// The OK frame with code 0x02 comes first and must be passed over.
		DataPacket dp = Serial.getSerialResponse((byte) 0x16, 2000);
		feeder.join();

		assertNotNull(dp);
		assertEquals("HWVer MRC2", new String(dp.data, StandardCharsets.US_ASCII));
		// 10 is the length of "HWVer MRC2".
		assertEquals(10, dp.len);
		// The good frame is the last one fed, so reading it must leave the ring empty.
		assertEquals(Serial.rxIn, Serial.rxOut);
	}

	@Test
	void badXorAndOtherReplyCodeTimeOut() throws Exception {
		Serial.rxIn = 0;
		Serial.rxOut = 0;
		byte[] bad = frame(0x16, "FWVer EP3");
		// Flipping only the lowest bit of the last byte is enough for this frame to be refused.
		bad[bad.length - 1] ^= 0x01;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(bad);
		// The 0x12 frame is valid but carries a different code than the one awaited.
		stream.write(frame(0x12, "1.05"));
		Thread feeder = feed(stream.toByteArray());

		long start = System.nanoTime();
		// The 300 ms timeout is checked loosely: anything from 250 ms to under 3 s passes.
		DataPacket dp = Serial.getSerialResponse((byte) 0x16, 300);
		long elapsedMs = (System.nanoTime() - start) / 1_000_000;
		feeder.join();

		assertNull(dp);
		assertTrue(elapsedMs >= 250 && elapsedMs < 3000, "waited " + elapsedMs + " ms");
		// The ring must be empty after the timeout even though nothing was returned.
		assertEquals(Serial.rxIn, Serial.rxOut);
	}

	@Test
	void failedBleCommandLeavesRawMode() throws Exception {
		Serial.rxIn = 0;
		Serial.rxOut = 0;
		// nessuna porta aperta: la scrittura fallisce
		assertFalse(Serial.sendBleCommand("at\r\n"));

		// After the failed BLE command, a framed 0x16 reply must still be decoded and returned.
		Thread feeder = feed(frame(0x16, "FWVer EP3-4.60.00"));
		DataPacket dp = Serial.getSerialResponse((byte) 0x16, 2000);
		feeder.join();
		assertNotNull(dp);
	}
}
