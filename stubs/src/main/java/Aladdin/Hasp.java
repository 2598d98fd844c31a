package Aladdin;

/**
 * Stand-in for the protection-dongle (USB key) API that the manufacturer program's MainForm calls.
 * The real API comes as a vendor jar with a native library that cannot be had here, and no key is
 * plugged in: every login is refused with a "key not found" status. There is no setting, flag or
 * hook that makes it succeed, so the program's key check stays in force.
 */
public class Hasp {

	/**
	 * Status reported when no key is attached (0 would mean OK).
	 */
	public static final int KEY_NOT_FOUND = 7;

	private int lastError = 0;

	/**
	 * @param feature the feature id to log in to (0 = default feature); no key holds any
	 */
	public Hasp(long feature) {
	}

	/**
	 * Tries to open a session on the key with the given vendor code. No key is found, so it fails.
	 *
	 * @return false, always
	 */
	public boolean login(String vendorCode) {
		// This ignores vendorCode; the real API checks it against the attached key.
		lastError = KEY_NOT_FOUND;
		return false;
	}

	/**
	 * @return the status of the last call, KEY_NOT_FOUND after any login
	 */
	public int getLastError() {
		return lastError;
	}

	/**
	 * Closes the session; there never is one, so it fails with the same status.
	 */
	public boolean logout() {
		lastError = KEY_NOT_FOUND;
		return false;
	}
}
