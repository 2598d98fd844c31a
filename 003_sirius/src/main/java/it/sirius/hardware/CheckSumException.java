package it.sirius.hardware;

/**
 * Checksum del file firmware errato (non e' una IOException: i chiamanti le distinguono).
 */
public class CheckSumException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; no underlying cause is attached.
	 */
	public CheckSumException(String message) {
		super(message);
	}
}
