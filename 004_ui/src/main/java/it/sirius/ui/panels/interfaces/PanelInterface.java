/*
 * Base for fixed-size, absolutely positioned panels whose code is their title key, sharing
 * readValue, which reads one named board variable over the serial link.
 */
package it.sirius.ui.panels.interfaces;

import it.sirius.Loader;
import it.sirius.console.DataPacket;
import it.sirius.console.Serial;

import javax.swing.JFrame;
import javax.swing.JPanel;

public abstract class PanelInterface extends JPanel {

	private static final long serialVersionUID = 8558924365352893043L;

	protected JFrame parent;

	public final String code;
	public final String title;

	protected boolean enableChange = true;

	/**
	 * Costruttore con id e parent
	 */
	public PanelInterface(String code, JFrame parent) {
		this.code = code;
		this.parent = parent;

		if (Loader.messageBundle == null) {
			this.title = "";
		} else {
			this.title = Loader.messageBundle.getString(code);
		}

		this.setBounds(0, 0, 620, 420);
		this.setLayout(null);
	}

	/**
	 * Effettuo la lettura di un valore dalla scheda
	 */
	protected String readValue(String varname) {
		String result = null;

		try {
			// invio la richiesta di lettura
			if (Serial.sendReadVarString(varname)) {
				DataPacket sp = Serial.getSerialResponse((byte) 22, 200L);
				if (sp != null) {
					// Decodes with the default charset, then strips every occurrence of the name
					// and trims, so a reply like "FWVer 1.2" gives "1.2"; null means no send, no
					// reply or an exception.
					result = new String(sp.data);
					result = result.replace(varname, "").trim();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	public abstract void showData();

	public abstract void clearData();
}
