package it.sirius.process;

import it.sirius.Constants;
import it.sirius.Loader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Lancia l'updater (il jar del modulo 003) come processo figlio con DEALER_LAUNCH e la cartella
 * del dealer, aspetta che finisca e traduce il codice di uscita nei pulsanti dell'updater:
 * 2000 = Next, 1000 = Back, altri codici (chiusura, errore) = nessuna callback.
 */
public class PoliniUpdaterLauncher {

	public static final int NEXT_BTN_EXIT_CODE = 2000;
	public static final int BACK_BTN_EXIT_CODE = 1000;

	/**
	 * Percorso del jar dell'updater; relativo alla cartella di lavoro se non assoluto (il predefinito
	 * e' quello della build, dalla radice del repository).
	 */
	public static final String UPDATER_JAR_PROPERTY = "sirius.updater.jar";
	public static final String DEFAULT_UPDATER_JAR = "003_sirius/target/003_sirius-1.0.jar";

	private Callable<?> onBtnNext = null;
	private Callable<?> onBtnBack = null;

	public void setOnBtnNext(Callable<?> onBtnNext) {
		this.onBtnNext = onBtnNext;
	}

	public void setOnBtnBack(Callable<?> onBtnBack) {
		this.onBtnBack = onBtnBack;
	}

	/**
	 * Blocca finche' l'updater non termina (chi chiama ha chiuso la porta seriale e la riapre dopo).
	 */
	public void launch() throws Exception {
		// A relative path is resolved against the working directory, not against this jar's
		// location.
		File jar = new File(System.getProperty(UPDATER_JAR_PROPERTY, DEFAULT_UPDATER_JAR));

		List<String> cmd = new ArrayList<>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		// stesso server e stessa cartella offline del dealer
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("sirius.")) {
				cmd.add("-D" + name + "=" + System.getProperty(name));
			}
		}
		cmd.add("-jar");
		cmd.add(jar.getAbsolutePath());
		cmd.add(Constants.DEALER_TO_UPDATER_LAUNCH_CMD);
		cmd.add(Loader.folder);

		// The child's output goes to this console, and waitFor blocks the calling thread until the
		// updater exits.
		Process process = new ProcessBuilder(cmd).inheritIO().start();
		int exitCode = process.waitFor();
		System.out.println("Updater terminato con codice " + exitCode);

		// su Linux/macOS il codice di uscita arriva troncato a 8 bit (2000 -> 208, 1000 -> 232),
		// su Windows intero: si confrontano gli 8 bit bassi, che bastano a distinguerli
		if ((exitCode & 0xFF) == (NEXT_BTN_EXIT_CODE & 0xFF)) {
			// A callback left unset is skipped; an exception thrown by call() propagates out of
			// launch.
			if (onBtnNext != null) {
				onBtnNext.call();
			}
		} else if ((exitCode & 0xFF) == (BACK_BTN_EXIT_CODE & 0xFF)) {
			if (onBtnBack != null) {
				onBtnBack.call();
			}
		}
	}
}
