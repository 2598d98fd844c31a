package it.sirius.console;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Contatore di millisecondi condiviso: un thread daemon incrementa timeout ogni millisecondo,
 * Serial lo azzera e lo confronta con i timeout (in ms) delle risposte.
 * Vive un solo ticker alla volta: creando un nuovo TimeoutTimer il precedente viene fermato,
 * cosi' una riapertura della porta senza closeConnection non raddoppia la velocita' del conteggio.
 */
public class TimeoutTimer {
	/**
	 * volatile so Serial sees the ticker thread's increments.
	 */
	public static volatile long timeout = 0;

	private static TimeoutTimer current;

	private Timer timer;

	public TimeoutTimer() {
		super();
		synchronized (TimeoutTimer.class) {
			if (current != null) {
				current.stopTimer();
			}
			current = this;
		}
		this.timer = new Timer("TimeoutTimer", true);
		// At a fixed rate with a 1 ms period, late ticks run in bursts to catch up, so the count
		// tracks elapsed milliseconds.
		this.timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				timeout++;
			}
		}, 1, 1);
	}

	public void stopTimer() {
		synchronized (TimeoutTimer.class) {
			if (this.timer != null) {
				// Stops further ticks; the counter keeps its value.
				this.timer.cancel();
				this.timer = null;
			}
			// Cleared only if this is still the live ticker, so stopping an old one does not drop
			// the newer.
			if (current == this) {
				current = null;
			}
		}
	}
}
