package it.sirius.db;

import it.sirius.console.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabella delle variabili letta dalla scheda (Serial.getDatabase); version e present vengono
 * dalla risposta al comando DB type.
 */
public class Database {
	private float version;
	private boolean present;
	private List<Variable> variables = new ArrayList<>();

	public Database(float version, boolean present) {
		super();
		this.version = version;
		this.present = present;
	}

	public void addVariable(Variable v) {
		this.variables.add(v);
	}

	public List<Variable> getVariables() {
		return variables;
	}
}
