/*
 * Abstract base for fixed-size panels that read device variables over the serial link through
 * readValue; subclasses supply showData and clearData. Both constructors set bounds of 620x420
 * with no layout manager, so children are placed with setBounds.
 */
package it.sirius.ui.panels.interfaces;

import it.sirius.Loader;
import it.sirius.console.DataPacket;
import it.sirius.console.Serial;

import javax.swing.JFrame;
import javax.swing.JPanel;

public abstract class PanelInterface extends JPanel {

    private static final long serialVersionUID = 8558924365352893043L;
    
    protected JFrame parent = null;
    public final String code;
    public final String title;
    protected boolean enableChange = true;

    public PanelInterface() {
    	code = "title";
    	parent = null;
    	title = "titolo";
        setBounds(0, 0, 620, 420);
        setLayout(null);
    }

    /**
     * Looks up the title in Loader.messageBundle using code as the key, so code must exist there.
     */
    public PanelInterface(String code, JFrame parent) {
        this.code = code;
        this.parent = parent;
        this.title = Loader.messageBundle.getString(code);
        setBounds(0, 0, 620, 420);
        setLayout(null);
    }
    
    abstract public void showData();
    abstract public void clearData();
    
    /**
     * Removes every occurrence of the name from the reply text and trims it, so a reply "FWVer 3"
     * gives "3". Returns null if the request isn't sent, no type 22 packet arrives within the 200
     * limit, or an exception is thrown, which is printed.
     */
    protected String readValue(String varname) {
        String result = null;
        try {
            if (Serial.sendReadVarString(varname)) {
                DataPacket sp = Serial.getSerialResponse((byte) 22, 200);
                if (sp != null) {
	                result = new String(sp.data);
	                result = result.replace(varname, "");
	                result = result.trim();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
