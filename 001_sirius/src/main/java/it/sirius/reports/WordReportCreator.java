/*
 * Builds a two-page PDF report. It copies bundled resources from the classpath into a folder under
 * the user's home, fills the `${...}` placeholders in the two copied HTML pages, draws a
 * histogram, then runs the bundled HTML-to-PDF executable to write report.pdf. The placeholders
 * are rewritten in place in the copies, so the templates must be copied fresh before each rewrite.
 * In debug mode (used by `main`) the manager panel is not read: only two fields get test text, no
 * histogram is drawn, and the finished PDF is opened through `Desktop`.
 */
package it.sirius.reports;

import it.sirius.Loader;
import it.sirius.Release;
import it.sirius.ui.panels.ManagerPanel;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class WordReportCreator {

	public static final String PATH_OUTPUT = "Vela_Dealer_Report_utility";

	/**
	 * Runs the debug path, which needs no running main form because the manager panel is never
	 * touched.
	 */
	public static void main(String[] args) throws Exception {
		createReport(true);
	}

	/**
	 * Reads the whole file as UTF-8, substitutes the values and overwrites the same file, so a
	 * second call on that file would find no placeholders left.
	 */
	private static void rewriteFileWithoutPlaceholders(Path filePath, boolean debug) throws IOException {
		String content = new String(Files.readAllBytes(filePath), StandardCharsets.UTF_8);
		String nuovoContenuto = replacePlaceholders(content, debug);
		try (BufferedWriter writer = Files.newBufferedWriter(filePath, StandardCharsets.UTF_8)) {
			writer.write(nuovoContenuto);
		}
	}

	/**
	 * `String.replace` is literal, not regex, so the `${` and `}` need no escaping, and every
	 * occurrence of a token is replaced. A token not listed here stays in the page as written.
	 */
	private static String replacePlaceholders(String textWithPlaceholders, boolean debug) {

		// date time
		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy, HH:mm");
		Date date = new Date();

		textWithPlaceholders = textWithPlaceholders.replace("${date-time}", dateFormat.format(date));
		textWithPlaceholders = textWithPlaceholders.replace("${release_version}", Release.RELEASE);

		if(!debug) {
			// Needs `Loader`'s main form to exist already, so this branch only works inside the
			// running UI.
			ManagerPanel managerPanel = Loader.getMainForm().getManagerPanel();
			// A shutdown time of "0" is printed as "120 min", while any other value such as "30"
			// becomes "30 min". Circumference and gear sensor values get " mm" and " ms" appended.
			textWithPlaceholders = textWithPlaceholders
					.replace("${ebike_tipo}", managerPanel.getTypeBike()).replace("${nr_telaio}", managerPanel.getNrTelaio())
					.replace("${velocita_max}", managerPanel.getVelocityMax()).replace("${km_tot}", managerPanel.getKmTot())
					.replace("${tipo_motore}", managerPanel.getTypeMotor()).replace("${fw_motor}", managerPanel.getFirmwareMotor())
					.replace("${seriale_motore}", managerPanel.getSerialMotor()).replace("${ble_core}", managerPanel.getBleCoreMotor())
					.replace("${ble_app}", managerPanel.getBleAppMotor()).replace("${tipo_display}", managerPanel.getTypeDisplay())
					.replace("${fw_display}", managerPanel.getFirmwareDisplay()).replace("${tipo_batteria}", managerPanel.getTypeBattery())
					.replace("${seriale_batteria}", managerPanel.getSerialBattery())
					.replace("${tensione_batteria}", managerPanel.getVoltageBattery()).replace("${luci_presenti}", managerPanel.getStateLights())
					.replace("${luci_tensione}", managerPanel.getVoltageLights())
					.replace("${tempo_spegnimento}", (managerPanel.getTimeShutdown().equals("0") ? "120" : managerPanel.getTimeShutdown()) + " min")
					.replace("${circ_ruota}", managerPanel.getWheelCircumference() + " mm")
					.replace("${stato_carica}", managerPanel.getBatteryChargeState()).replace("${cicli_batteria}", managerPanel.getBatteryCicles())
					.replace("${is_updated_display}", managerPanel.getIsUpdatedDisplay())
					.replace("${is_updated_motor}", managerPanel.getIsUpdatedMotor())
					.replace("${is_updated_ble_core}", managerPanel.getIsUpdatedBleCore())
					.replace("${is_updated_ble_app}", managerPanel.getIsUpdatedBleApp())
					.replace("${gear_sensor}", managerPanel.getGearSensor() + " ms");

			// Translation runs last, over the whole text, including the values just inserted.
			textWithPlaceholders = ReportTranslator.replaceTranslations(textWithPlaceholders);
			return textWithPlaceholders;
		}
		else {
			// Only two placeholders are filled here, so every other token appears literally in a
			// debug PDF.
			textWithPlaceholders = textWithPlaceholders
					.replace("${ebike_tipo}", "ebike tipo (test)").replace("${nr_telaio}", "nr telaio (test)");

			return textWithPlaceholders;
		}
	}


	/**
	 * Returns the path of report.pdf, or null if the classpath root cannot be resolved.
	 */
	private static Path createReport(boolean debug) throws Exception {

		URL cartellaResources = WordReportCreator.class.getResource("/");

		if (cartellaResources == null) {
			System.out.println("Cartella delle risorse non trovata.");
			return null;
		}

		System.out.println(cartellaResources);

		// Percorso della cartella di destinazione
		String cartellaDestinazione = System.getProperty("user.home") + "/VelaDealerSoftware/";
		Path percorsoDestinazione = Paths.get(cartellaDestinazione);

		File folder = new File(percorsoDestinazione.toString());
		if(!folder.exists()) {
			folder.mkdir();
		}

		System.out.println(percorsoDestinazione.toString());

		// Each call overwrites the earlier copies, which restores templates whose placeholders an
		// earlier run replaced.
		copyResourceToPath("/wkhtmltopdf.exe", percorsoDestinazione.toString());
		copyResourceToPath("/polini logo.png", percorsoDestinazione.toString());
		copyResourceToPath("/report_grid_values.png", percorsoDestinazione.toString());
		copyResourceToPath("/stampa_report_placeholders_page_1.html", percorsoDestinazione.toString());
		copyResourceToPath("/stampa_report_placeholders_page_2.html", percorsoDestinazione.toString());

		System.out.println("Copia completata con successo.");

		String percorsoEseguibile = percorsoDestinazione.toAbsolutePath().toString()+"/wkhtmltopdf.exe";
		String pathFirstPage = percorsoDestinazione.toAbsolutePath().toString()+"/stampa_report_placeholders_page_1.html";
		String pathSecondPage = percorsoDestinazione.toAbsolutePath().toString()+"/stampa_report_placeholders_page_2.html";
		String pathOutput = percorsoDestinazione.toAbsolutePath().toString()+"/report.pdf";
		// la copia non porta il permesso di esecuzione (serve fuori da Windows)
		new File(percorsoEseguibile).setExecutable(true);

		// These rewrites must follow the copies above, because they edit the copied files in
		// place.
		rewriteFileWithoutPlaceholders(Paths.get(pathFirstPage), debug);
		rewriteFileWithoutPlaceholders(Paths.get(pathSecondPage), debug);

		// in debug (main) non c'e' il pannello dei km: niente istogramma
		if (!debug) {
			ManagerPanel managerPanel = Loader.getMainForm().getManagerPanel();

			// Valori stringa letti dal pannello
			String[] valori = {
					managerPanel.getKmPart0(),
					managerPanel.getKmPart1(),
					managerPanel.getKmPart2(),
					managerPanel.getKmPart3(),
					managerPanel.getKmPart4(),
					managerPanel.getKmPart5()
			};

			// Converti i valori da stringhe a int e dividi per 1000
			int[] valoriInt = Arrays.stream(valori)
					.mapToInt(Integer::parseInt)
					.map(num -> num / 1000)
					.toArray();

			// In debug mode no histogram is written, so an image left by an earlier run can remain
			// in the folder.
			String pathHistogram = percorsoDestinazione.toAbsolutePath().toString()+"/istogramma.png";

			HistogramGenerator.getGenerator().
			generate(valoriInt, pathHistogram);
		}

		System.out.println("Sostituzione completata con successo.");	

		// Margins are set to zero, and local file access lets the pages load images from the same
		// folder. Both pages are merged into one output file.
		ProcessBuilder processoBuilder = new ProcessBuilder(percorsoEseguibile, "--enable-local-file-access", "-T", "0", "-B", "0", "-L", "0", "-R", "0", pathFirstPage, pathSecondPage, pathOutput);
		// Stderr is merged into stdout and read to the end before `waitFor`, so the child cannot
		// block on a full output pipe.
		processoBuilder.redirectErrorStream(true);

		Process processo = processoBuilder.start();

		InputStream inputStream = processo.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		String linea;

		while ((linea = reader.readLine()) != null) {
			System.out.println(linea);
		}
		reader.close();

		// The exit code is only printed: a non-zero code does not throw, and the path is still
		// returned.
		int exitCode = processo.waitFor();
		System.out.println("Il processo è terminato con codice di uscita: " + exitCode);

		if(debug) {
			Desktop.getDesktop().browse(Paths.get(pathOutput).toUri());
		}

		return Paths.get(pathOutput);		
	}

	/**
	 * The resource name keeps its leading slash, so the target becomes folder + "//name", which
	 * file systems accept as one separator. A missing resource makes `getResourceAsStream` return
	 * null, and the first read then throws.
	 */
	private static void copyResourceToPath(String risorsa, String percorso) throws Exception {
		InputStream risorseStream = WordReportCreator.class.getResourceAsStream(risorsa);
		OutputStream outputStream = new FileOutputStream(percorso+"/"+risorsa);
		byte[] buffer = new byte[1024*256];
		int bytesRead;

		while ((bytesRead = risorseStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, bytesRead);
		}

		risorseStream.close();
		outputStream.close();
	}

	/**
	 * Non-debug entry point. The catch rethrows the same exception unchanged.
	 */
	public Path create() throws Exception {
		try {
			return createReport(false);
		}
		catch(Exception ex) {
			throw ex;
		}
	}
}
