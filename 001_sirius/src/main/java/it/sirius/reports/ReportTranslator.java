package it.sirius.reports;

import it.sirius.Loader;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Traduce i token #{...} delle pagine del report con i testi di Loader.messageBundle.
 * Un token e' una chiave del bundle (#{tabs.bike.ebike}) oppure una parola che il pannello
 * mette nei valori (i template scrivono #{${luci_presenti}}, che diventa #{Yes}): le parole
 * note sono mappate su una chiave. Senza traduzione resta il testo del token.
 */
public class ReportTranslator {

	/**
	 * Matches only tokens with no brace inside, so a nested #{${...}} left unfilled is not
	 * replaced.
	 */
	private static final Pattern TOKEN = Pattern.compile("#\\{([^{}]*)\\}");

	/**
	 * Parole scritte da ManagerPanel nei valori -> chiave del bundle.
	 */
	private static final Map<String, String> WORDS = new HashMap<>();
	static {
		WORDS.put("SI", "loader.yes");
		WORDS.put("NO", "loader.no");
		WORDS.put("Yes", "tabs.bike.light_yes");
		WORDS.put("No", "tabs.bike.light_no");
		WORDS.put("Always", "tabs.bike.light_always");
		// tipi bici di ManagerPanel (bikeType 0..5)
		WORDS.put("Road", "report.bike_type.road");
		WORDS.put("Gravel", "report.bike_type.gravel");
		WORDS.put("Mtb front", "report.bike_type.mtb_front");
		WORDS.put("City", "report.bike_type.city");
		WORDS.put("Mtb full", "report.bike_type.mtb_full");
		WORDS.put("Cargo", "report.bike_type.cargo");
	}

	public static String replaceTranslations(String html) {
		Matcher m = TOKEN.matcher(html);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			// quoteReplacement keeps $ and backslash in a translation as literal text, not as
			// group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(translate(m.group(1))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String translate(String token) {
		// A token that is not a known word is looked up as a bundle key as it stands.
		String key = WORDS.getOrDefault(token, token);
		// With no bundle loaded, or no such key, the token text itself is returned.
		if (Loader.messageBundle != null && Loader.messageBundle.containsKey(key)) {
			return Loader.messageBundle.getString(key);
		}
		return token;
	}
}
