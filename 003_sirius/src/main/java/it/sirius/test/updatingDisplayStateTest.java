/*
 * Simulates a display update over a fixed serial port: it writes isInUpdate as 1, waits three
 * seconds, then writes 2 and closes the connection. A write that reports failure throws, which
 * ends main at that step.
 */
package it.sirius.test;

import it.sirius.console.Serial;

import jssc.SerialPort;

class updatingDisplayStateTest {

	public static void main(String[] args) throws Exception {
		System.out.println("open serial connection...");
		Serial.openConnection("COM24", SerialPort.BAUDRATE_115200);
		System.out.println("done");
		System.out.println();
		
		System.out.println("starting update simulation...");
		if (!Serial.sendWriteVarString("isInUpdate", "1")) {
			throw  new Exception("not sended isInUpdate=1");
		}
		System.out.println("done");
		
		System.out.println("updating simulation...");
		Thread.sleep(3000);
		System.out.println("done");
		
		System.out.println("sending restart...");
		if (!Serial.sendWriteVarString("isInUpdate", "2")) {
			throw  new Exception("not sended isInUpdate=2");
		}
		System.out.println("done");
		System.out.println();
		
		System.out.println("closing connection...");
		Serial.closeConnection();
		System.out.println("done");
		
	}

}
