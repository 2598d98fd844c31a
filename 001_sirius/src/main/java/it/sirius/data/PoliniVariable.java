package it.sirius.data;

/**
 * Una variabile della centralina mostrata in un pannello: nome sul protocollo seriale
 * (es. "al.tab[0]"), etichetta a video e ultimo valore letto ("" finche' non letto).
 */
public class PoliniVariable {

	public String name;
	public String label;
	/**
	 * Starts empty, not null, so it can be shown before the first read.
	 */
	public String value = "";

	public PoliniVariable(String name, String label) {
		this.name = name;
		this.label = label;
	}
}
