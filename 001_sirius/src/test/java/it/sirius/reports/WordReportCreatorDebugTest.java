package it.sirius.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WordReportCreator.main (debug mode, no program running): the pages get only the date, the
 * version, the type and the frame number, and both become ~/VelaDealerSoftware/report.pdf through
 * the bundled converter.
 */
class WordReportCreatorDebugTest {

	@TempDir
	Path home;

	@Test
	void debugFillsOnlyDateVersionTypeAndFrame() throws Exception {
		run(home);

		Path dir = home.resolve("VelaDealerSoftware");
		String page1 = Files.readString(dir.resolve("stampa_report_placeholders_page_1.html"), StandardCharsets.UTF_8);
		String page2 = Files.readString(dir.resolve("stampa_report_placeholders_page_2.html"), StandardCharsets.UTF_8);
		assertFalse(page1.contains("${date-time}") || page2.contains("${date-time}"));
		assertTrue(page1.contains(": 2.99.29") && page2.contains(": 2.99.29"));
		assertTrue(page1.contains("#{ebike tipo (test)}"), page1);
		assertTrue(page1.contains("<td>nr telaio (test)</td>"), page1);
		// nothing else: the other values and the translations stay as written
		assertTrue(page1.contains("${velocita_max}") && page1.contains("#{tabs.bike.ebike}"), page1);
		assertTrue(page2.contains("${tensione_batteria}"), page2);

		// ISO-8859-1 maps each byte to one char, so the binary parts of the PDF do not break the
		// text search.
		String pdf = new String(Files.readAllBytes(dir.resolve("report.pdf")), StandardCharsets.ISO_8859_1);
		assertTrue(pdf.startsWith("%PDF"));
		// The lookahead keeps /Pages from counting, so exactly two page objects mean one per HTML
		// page.
		assertEquals(2, Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(pdf).results().count());
	}

	@Test
	void homeWithSpaceOpensTheReport() throws Exception {
		// A home path containing a space must still produce a non-empty report.
		Path spaced = Files.createDirectories(home.resolve("user home"));
		run(spaced);
		assertTrue(Files.size(spaced.resolve("VelaDealerSoftware/report.pdf")) > 0);
	}

	private static void run(Path userHome) throws Exception {
		String saved = System.getProperty("user.home");
		// Restored in finally so later tests in this JVM see the real home.
		System.setProperty("user.home", userHome.toString());
		try {
			// The files are already written when opening the PDF throws, so the caller can check
			// them.
			WordReportCreator.main(new String[0]);
		} catch (UnsupportedOperationException e) {
			// its last step opens the PDF: no desktop handler here (HeadlessException is one too)
		} finally {
			System.setProperty("user.home", saved);
		}
	}
}
