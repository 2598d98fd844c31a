/*
 * Shows the eight alarm slots read from the connected device as localized messages, and lets the
 * user erase them or go back. initComponents builds the parallel arrays: variables[i] holds the
 * device variable name and its label, and values[i] is the read-only field showing it. showData
 * calls readData, which fills each variables[i].value through the inherited readValue, then turns
 * each value into text through the message bundle key "alarm_<value>". resetAlarms writes the
 * erase command, waits for a reply and, only if one arrives, calls showData again so the fields
 * show the cleared state.
 */
package it.sirius.ui.panels;

import it.sirius.Loader;
import it.sirius.console.DataPacket;
import it.sirius.console.Serial;
import it.sirius.data.PoliniVariable;
import it.sirius.ui.panels.interfaces.PanelInterface;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AlarmsPanel extends PanelInterface{

	private static final long serialVersionUID = 6657535917845761391L;
	/**
	 * Sizes both arrays, so index i in variables always matches the text field values[i].
	 */
	private final int variablesNumber = 8;
    /**
     * Each entry pairs the device variable "al.tab[i]" with a localized label ending in a colon;
     * its value is filled later by readData.
     */
    private PoliniVariable[] variables = new PoliniVariable[variablesNumber];
    private final JTextField values[] = new JTextField[variablesNumber];
    
    public AlarmsPanel(String code, JFrame parent) {
    	super(code, parent);
    	initComponents();
    }

    public AlarmsPanel() {
        initComponents();
    }
     
    @Override
    public void clearData(){
    }
    
    private void initComponents(){                          
        variables[0] = new PoliniVariable( "al.tab[0]", Loader.messageBundle.getString("tabs.alarms.alarm_1") + ":");
        variables[1] = new PoliniVariable( "al.tab[1]", Loader.messageBundle.getString("tabs.alarms.alarm_2") + ":");
        variables[2] = new PoliniVariable( "al.tab[2]", Loader.messageBundle.getString("tabs.alarms.alarm_3") + ":");
        variables[3] = new PoliniVariable( "al.tab[3]", Loader.messageBundle.getString("tabs.alarms.alarm_4") + ":");
        variables[4] = new PoliniVariable( "al.tab[4]", Loader.messageBundle.getString("tabs.alarms.alarm_5") + ":");
        variables[5] = new PoliniVariable( "al.tab[5]", Loader.messageBundle.getString("tabs.alarms.alarm_6") + ":");
        variables[6] = new PoliniVariable( "al.tab[6]", Loader.messageBundle.getString("tabs.alarms.alarm_7") + ":");
        variables[7] = new PoliniVariable( "al.tab[7]", Loader.messageBundle.getString("tabs.alarms.alarm_8") + ":");
        
        
        // offset grows in step with i, so row i sits at y = 50 + 28*i; row 3, for example, lands
        // at y = 134.
        int offset = 0;
        JLabel labels[] = new JLabel[variablesNumber];
        JLabel lbl = null;
        JTextField txt = null;
        
        for (int i = 0; i < variablesNumber; i++){
            lbl = new JLabel(variables[i].label);
            lbl.setBounds(20, 50+28*offset, 80, 23);
            lbl.setFont(new Font("Tahoma", Font.PLAIN, 11));
            labels[offset] = lbl;
            this.add(labels[offset]);
            
            txt = new JTextField("-");
            txt.setBounds(110, 50+28*offset, 530, 23);
            txt.setFont(new Font("Tahoma", Font.PLAIN, 11));
            txt.setEditable(false);
            // A null background makes the field take its parent's background, so the read-only
            // value reads as plain text on the panel.
            txt.setBackground(null);
            if (i != 8 && i != 9 && i != 14)
                txt.setBorder(null);
            values[offset] = txt;
            this.add(txt);
            offset++;
        }
        
        this.setBackground(Color.decode("#F3F3F3"));
        
        // Display Pannel
        JPanel rect1 = new JPanel();
        // Widths come from getWidth() as it stands when initComponents runs, so the frames and
        // header follow whatever size the panel has at that moment.
        rect1.setBounds(10, 5, this.getWidth() - 20, 350);
        rect1.setBorder(BorderFactory.createLineBorder(Color.decode("#CDCDCD")));
        
        JLabel lblAlarmsHeader = new JLabel(Loader.messageBundle.getString("tabs.alarms.title"));
        lblAlarmsHeader.setBounds(10, 5, this.getWidth() - 20, 25);
        lblAlarmsHeader.setFont(new Font("Tahoma", Font.PLAIN, 12));
        lblAlarmsHeader.setOpaque(true);
        lblAlarmsHeader.setBackground(Color.decode("#D2CAEB"));
        
        JPanel rect2 = new JPanel();
        rect2.setBounds(10, 365, this.getWidth() - 20, 50);
        rect2.setBorder(BorderFactory.createLineBorder(Color.decode("#CDCDCD")));
        
        JButton btnAlarmsReset = new JButton(Loader.messageBundle.getString("tabs.alarms.reset"));
        btnAlarmsReset.setBounds(this.getWidth()/2-100, 380, 180, 20);
        btnAlarmsReset.setFont(new Font("Tahoma", Font.PLAIN, 12));
        
        btnAlarmsReset.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {  

                // The dialog is modal, so resetAlarms runs on the event thread only after the user
                // confirms.
                int input = JOptionPane.showConfirmDialog(null, 
                						Loader.messageBundle.getString("tabs.alarms.confirm"), 
                						Loader.messageBundle.getString("loader.message.warning"), 
                						JOptionPane.YES_NO_OPTION, 
                						JOptionPane.WARNING_MESSAGE);
                // Choosing No or closing the dialog leaves the alarms untouched.
                if (input == JOptionPane.YES_OPTION) {
                	resetAlarms();
                }
             }  
          }); 
        
        JButton btnBack = new JButton(Loader.messageBundle.getString("tabs.alarms.back"));
        btnBack.setBounds(this.getWidth()/2+150, 380, 100, 20);
        btnBack.setFont(new Font("Tahoma", Font.PLAIN, 12));
        
        btnBack.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Announces through the "PANEL" property a move from the alarms panel to the
                // manager panel; this panel does not switch views itself.
                firePropertyChange("PANEL", "PANEL_ALARMS", "PANEL_MANAGER");
              }  
          }); 
        
        this.add(btnBack);
        this.add(btnAlarmsReset);
        this.add(lblAlarmsHeader);
        this.add(rect1);
        this.add(rect2);      
    }
    
    @Override
    public void showData(){
        // Reads the device first so the fields always show fresh values, not those left from an
        // earlier call.
        readData();
        for (int i = 0; i < variables.length; i++) {
            // An empty reply is shown as code "0", so it looks up "alarm_0".
            if (variables[i].value.equals("")){
                variables[i].value = "0";
            }
            try {
                // ResourceBundle.getString throws when the key is missing; the catch then shows
                // the raw code, e.g. value "57" with no "alarm_57" key shows "57 - " followed by
                // the unknown-alarm text.
                values[i].setText(Loader.messageBundle.getString("alarm_" + variables[i].value));
            } catch (Exception e) {
            	values[i].setText(variables[i].value + " - " + Loader.messageBundle.getString("alarm_unknow"));
            }
        }
    }
    
    /**
     * Every occurrence of the variable name is removed from the reply and the rest is trimmed,
     * e.g. "al.tab[2] 13" becomes "13".
     */
    public void readData(){
        String tmp;
        for (int i = 0; i < variablesNumber; i++) {
            tmp = readValue(variables[i].name);
            tmp = tmp.replace(variables[i].name, "");
            tmp = tmp.trim();
            variables[i].value = tmp;
        }
    }
    
    public void resetAlarms(){
    	// Writing "1" to "al.erase" asks the device to clear its alarm table.
    	Serial.sendWriteVarString("al.erase", "1");
        try {
            // The short pause comes before reading the reply; an interruption is ignored and the
            // code reads on anyway.
            Thread.sleep(250);
        } catch (java.lang.InterruptedException e) {
        }
        DataPacket sp = null;
        try {
            // Waits for a reply packet tagged 0x02; if the call throws, sp stays null and the user
            // sees the same write error as when no reply comes.
            sp = Serial.getSerialResponse((byte) 0x02, 200L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (sp == null) {
            JOptionPane.showMessageDialog(this, 
            		Loader.messageBundle.getString("loader.message.write_ko"), 
            		Loader.messageBundle.getString("loader.message.error"),
            		JOptionPane.ERROR_MESSAGE);
        } else {
            showData();
        }
    }
}
