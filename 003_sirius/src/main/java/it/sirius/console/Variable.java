package it.sirius.console;

/**
 * Variabile letta dalla tabella database della scheda (indice, nome, valore in testo).
 */
public class Variable {
	public int index;
	public String name;
	public String value;

	public Variable(int index, String name, String value) {
		super();
		this.index = index;
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		// For example "3 circonferenza[mm]=2200"; single reads show index -1.
		return index + " " + name + "=" + value;
	}
}
