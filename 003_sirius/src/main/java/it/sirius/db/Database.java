/*
 * Holds the board's variables in the order they were added; the constructor's arguments are not
 * kept, and getVariables returns the live list.
 */
package it.sirius.db;

import it.sirius.console.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabella delle variabili letta dalla scheda (Serial.getDatabase).
 */
public class Database {
	private List<Variable> variables = new ArrayList<>();

	public Database(float version, boolean present) {
		super();
	}

	public void addVariable(Variable v) {
		this.variables.add(v);
	}

	public List<Variable> getVariables() {
		return variables;
	}
}
