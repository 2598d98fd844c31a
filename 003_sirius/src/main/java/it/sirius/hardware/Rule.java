package it.sirius.hardware;

/**
 * Regola di rules.properties: "hardware;preparation;versionMin;versionMax".
 * I campi finali sono facoltativi: preparation vuota = qualsiasi (null), min/max mancanti = -1.
 */
public class Rule {
	String hardware;
	String preparation;
	int versionMin = -1;
	int versionMax = -1;

	public Rule(String line) {
		super();
		// Limit -1 keeps empty trailing fields. "H1;;;300" leaves preparation null, versionMin -1
		// and versionMax 300.
		String[] f = line.trim().split(";", -1);
		this.hardware = f[0].trim();
		if (this.hardware.isEmpty()) {
			throw new IllegalArgumentException("missing hardware: " + line);
		}
		if (f.length > 1) {
			String p = f[1].trim();
			if (!p.isEmpty()) {
				this.preparation = p;
			}
		}
		if (f.length > 2 && !f[2].trim().isEmpty()) {
			this.versionMin = Integer.parseInt(f[2].trim());
		}
		if (f.length > 3 && !f[3].trim().isEmpty()) {
			this.versionMax = Integer.parseInt(f[3].trim());
		}
	}
}
