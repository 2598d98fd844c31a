package it.sirius.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Lookup of the message bundle for German: the properties files are read as UTF-8 (umlauts), and
 * every de_* locale (de_DE, de_AT, de_CH, ...) is served by the "_de" file.
 */
public class CustomResourceBundleControl extends ResourceBundle.Control {

	@Override
	public List<String> getFormats(String baseName) {
		// Only .properties files are searched; class-based bundles are never tried.
		return FORMAT_PROPERTIES;
	}

	@Override
	public List<Locale> getCandidateLocales(String baseName, Locale locale) {
		if (locale.getLanguage().equals("de")) {
			// Region variants are skipped, so de_CH falls straight to the "_de" file and then to
			// the root file.
			return Arrays.asList(Locale.GERMAN, Locale.ROOT);
		}
		return super.getCandidateLocales(baseName, locale);
	}

	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
			throws IllegalAccessException, InstantiationException, IOException {
		String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
		InputStream stream = loader.getResourceAsStream(resourceName);
		if (stream == null) {
			// Returning null lets ResourceBundle try the next candidate locale.
			return null;
		}
		try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			return new PropertyResourceBundle(reader);
		}
	}
}
