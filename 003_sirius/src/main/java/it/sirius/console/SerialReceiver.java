package it.sirius.console;

import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;

/**
 * Listener jssc: ad ogni RXCHAR legge i byte disponibili e li accoda nel buffer circolare di Serial
 * (scrive a rxIn, torna a 0 a RX_BUFFER_LENGTH).
 */
public class SerialReceiver implements SerialPortEventListener {

	@Override
	public void serialEvent(SerialPortEvent event) {
		// Only RXCHAR events with a positive byte count are read.
		if (!event.isRXCHAR() || event.getEventValue() <= 0) {
			return;
		}
		try {
			byte[] bytes = Serial.readBytes(event.getEventValue());
			if (bytes == null) {
				return;
			}
			for (byte b : bytes) {
				int in = Serial.rxIn;
				// Wraps to 0 at RX_BUFFER_LENGTH.
				Serial.rxBuffer[in++] = b;
				if (in >= Serial.RX_BUFFER_LENGTH) {
					in = 0;
				}
				// rxIn moves only after the byte is stored.
				Serial.rxIn = in;
			}
		}
		catch (Exception e) {
			// The error is printed and the event ends. Bytes already stored stay in the buffer.
			e.printStackTrace();
		}
	}
}
