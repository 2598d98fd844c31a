/*
 * Shows identification values read from the device over the serial link in read-only labels, next
 * to an editable telaio field, and drives registration through Rest. showData fills the labels
 * using the inherited readValue, then asks Rest about the motor serial; if Rest knows it, telaio
 * is filled and the user is offered to move on. The Send button checks that a battery serial and a
 * telaio value are present. It then calls restSendData and restConfirmData, and only when both
 * succeed runs sbloccoMotore, which writes a fresh code to the device and reads it back. Panel
 * switching happens only through "PANEL" property change events.
 */
package it.sirius.ui.panels;

import it.sirius.Loader;
import it.sirius.console.DataPacket;
import it.sirius.console.Serial;
import it.sirius.polini.rest.Rest;
import it.sirius.ui.MainForm;
import it.sirius.ui.panels.interfaces.PanelInterface;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class RegisterPanel extends PanelInterface {

    private static final long serialVersionUID = -8602952225647698795L;

    /**
     * The only editable field: showData may fill it from Rest, clearData empties it, and send
     * requires it to be non-blank.
     */
    private JTextField telaio;
    /**
     * These labels hold values that showData reads from the device; send reads the motorSn,
     * displayFw and battery serial labels back as its request data, so their text is exactly what
     * gets sent.
     */
    private JLabel hwver;
    private JLabel fwver;
    private JLabel displayFw;
    private JLabel odometer;
    private JLabel motorSn;
    private JLabel batterySn1;
    private JLabel batterySn2;

    public RegisterPanel(String code, JFrame parent) {
        super(code, parent);

        // Rows are placed by absolute bounds, because the base class sets a null layout. They are
        // 34 px apart starting at y=17, with captions at x=10 and values at x=220.
        JLabel lbl0 = new JLabel(Loader.messageBundle.getString("tabs.stats.telaio") + ":");
        lbl0.setBounds(10, 17, 200, 23);
        lbl0.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 11));
        add(lbl0);
        
        JLabel lbl1 = new JLabel(Loader.messageBundle.getString("tabs.stats.hwver") + ":");
        lbl1.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 11));
        lbl1.setBounds(10, 51, 200, 23);
        add(lbl1);
        
        JLabel lbl2 = new JLabel(Loader.messageBundle.getString("tabs.stats.fwver") + ":");
        lbl2.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 11));
        lbl2.setBounds(10, 85, 200, 23);
        add(lbl2);

        JLabel lbl3 = new JLabel(Loader.messageBundle.getString("tabs.stats.display_sn") + ":");
        lbl3.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 11));
        lbl3.setBounds(10, 119, 200, 23);
        add(lbl3);
        
        JLabel lbl4 = new JLabel(Loader.messageBundle.getString("tabs.stats.odo") + ":");
        lbl4.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 11));
        lbl4.setBounds(10, 153, 200, 23);
        add(lbl4);
        
        JLabel lbl5 = new JLabel(Loader.messageBundle.getString("tabs.stats.motor_sn") + ":");
        lbl5.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 11));
        lbl5.setBounds(10, 187, 200, 23);
        add(lbl5);
        
        JLabel lbl6 = new JLabel(Loader.messageBundle.getString("tabs.stats.battery_sn_1") + ":");
        lbl6.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 11));
        lbl6.setBounds(10, 221, 200, 23);
        add(lbl6);
        
        JLabel lbl7 = new JLabel(Loader.messageBundle.getString("tabs.stats.battery_sn_2") + ":");
        lbl7.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 11));
        lbl7.setBounds(10, 255, 200, 23);
        add(lbl7);

        telaio = new JTextField();
        telaio.setBounds(220, 17, 200, 23);
        telaio.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 11));
        add(telaio);
        
        hwver = new JLabel();
        hwver.setBounds(220, 51, 200, 23);
        hwver.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 11));
	    hwver.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
        add(hwver);
        
        fwver = new JLabel();
        fwver.setBounds(220, 85, 200, 23);
        fwver.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 11));
	    fwver.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
        add(fwver);
        
        displayFw = new JLabel();
        displayFw.setBounds(220, 119, 200, 23);
        displayFw.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 11));
	    displayFw.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
        add(displayFw);
        
        odometer = new JLabel();
        odometer.setBounds(220, 153, 200, 23);
        odometer.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 11));
	    odometer.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
        add(odometer);
        
        motorSn = new JLabel();
        motorSn.setBounds(220, 187, 200, 23);
        motorSn.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 11));
	    motorSn.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
        add(motorSn);
        
        batterySn1 = new JLabel();
        batterySn1.setBounds(220, 221, 200, 23);
        batterySn1.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 11));
	    batterySn1.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
        add(batterySn1);
        
        batterySn2 = new JLabel();
        batterySn2.setBounds(220, 255, 200, 23);
        batterySn2.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 11));
	    batterySn2.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
        add(batterySn2);
        
        JButton btnPrew = new JButton(Loader.messageBundle.getString("panel.register.button.back"));
        btnPrew.setBounds(75, 385, 150, 23);
        btnPrew.addActionListener(
            new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Fires a "PANEL" change from PANEL_UPDATE to PANEL_CONFIG for the listener
                    // that switches panels; because the old and new values differ, the event is
                    // delivered.
                    firePropertyChange("PANEL", "PANEL_UPDATE", "PANEL_CONFIG");
                }

            }
        );
        add(btnPrew);
        
        JButton btnSend = new JButton(Loader.messageBundle.getString("panel.register.button.send"));
        btnSend.setBounds(395, 385, 150, 23);
        btnSend.addActionListener(
            new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    RegisterPanel.this.send();
                }

            }
        );
        add(btnSend);
        
    }

	/**
	 * Each readValue is its own serial request whose reply is awaited before the next, so this
	 * runs the requests one after another, then makes a Rest call at the end.
	 */
	@Override
    public void showData() {    
        // HW VER
        hwver.setText(readValue("HWVer"));
        
        // FW VER
        fwver.setText(readValue("FWVer"));

        // DISPLAY FW VER
        displayFw.setText(readValue("displayFw"));
        
        // ODOMETER
        try {
            // On a failed read, readValue gives null or non-numeric text, the parse throws, the
            // catch drops it, and the label keeps its previous text. Otherwise metres are divided
            // by 1000 and shown with at most two decimals, so 1500 shows as 1.5.
            Float odo = Float.parseFloat(readValue("odometer[m]"));
            odo = odo / 1000f;
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(2);
            odometer.setText(df.format(odo));
        } catch (Exception e) {
        }
        
        // MOTOR SERIAL NUMBER
        try {
            int mSn = Integer.parseInt(readValue("motorSerialNumber"));
            // Rebuilds the int's 32 bits as a long so the serial is shown unsigned. Positive values
            // are unchanged, and -1 is shown as 4294967295. A missing or non-numeric reply shows
            // empty, and the rest of showData still runs.
            long l = Long.parseLong(Integer.toBinaryString(mSn), 2);
            motorSn.setText(l + "");
        } catch (NumberFormatException ex) {
            motorSn.setText("");
        }
        
        // BATTERY SERIAL 1
        String tmp = readValue("battery_mfr_data_0") + "\0";
        tmp = tmp.trim();
        tmp = tmp + readValue("battery_serial_num_0");
        if (tmp.equals("0") || tmp.equals("0000") || tmp.equals("00000")) {
            tmp = "-";
        }
        batterySn1.setText(tmp);
        
        // BATTERY SERIAL 2
        tmp = readValue("battery_mfr_data_1") + "\0";
        tmp = tmp.trim();
        tmp = tmp + readValue("battery_serial_num_1");
        if (tmp.equals("0") || tmp.equals("0000") || tmp.equals("00000")) {
            tmp = "-";
        }
        batterySn2.setText(tmp);
        
        // A non-null reply is used as the telaio recorded for this motor serial. A null reply
        // skips the dialog and leaves telaio for manual entry.
        String numeroTelaio = Rest.restGetData(motorSn.getText());
        System.out.println("numeroTelaio = " + numeroTelaio);
		if (numeroTelaio != null) {
			telaio.setText(numeroTelaio);
			String message = Loader.messageBundle.getString("panel.register.registered");
			// SSSSS and TTTTT in the bundle text are replaced by the motor serial and the telaio.
			message = message.replace("SSSSS", motorSn.getText());
			message = message.replace("TTTTT", numeroTelaio);
			int res = JOptionPane.showConfirmDialog(this, message, Loader.messageBundle.getString("loader.message.info"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
			// Yes moves to PANEL_CONNECT. Any other answer, including closing the dialog, ends the
			// whole application.
			if (res == JOptionPane.YES_OPTION) {
				firePropertyChange("PANEL", "PANEL_REGISTER", "PANEL_CONNECT");
			} else {
	            System.exit(0);
			} 
		}
    }

    @Override
    public void clearData() {
        // Only telaio is reset; the device labels keep their text until the next showData.
        telaio.setText("");
    }

    /**
     * Runs from the Send button. The battery serial comes from the first label unless it is "-",
     * and then from the second. If both are "-", or telaio is blank, a warning is shown and the
     * method returns before any Rest call.
     */
    private void send() {
        String serialeBatteria = batterySn1.getText();
        if (serialeBatteria.equals("-")) serialeBatteria = batterySn2.getText();
        if (serialeBatteria.equals("-")) {
        	JOptionPane.showMessageDialog(
				this, 
				Loader.messageBundle.getString("panel.register.seriali_batteria"), 
				Loader.messageBundle.getString("loader.message.error"), 
				JOptionPane.WARNING_MESSAGE
			);
    		return;
        }
        if (telaio.getText().trim().equals("")) {
        	JOptionPane.showMessageDialog(
				this, 
				Loader.messageBundle.getString("panel.register.insert_telaio"), 
				Loader.messageBundle.getString("loader.message.error"), 
				JOptionPane.WARNING_MESSAGE
			);
    		return;
        }
    	// Both Rest calls get the same five values. Confirmation is attempted only after the send
    	// call returns true, and the device is written only when both return true.
    	if (Rest.restSendData(motorSn.getText(), MainForm.CUSTOMER_CODE, telaio.getText(), serialeBatteria, displayFw.getText())) {
    		if (Rest.restConfirmData(motorSn.getText(), MainForm.CUSTOMER_CODE, telaio.getText(), serialeBatteria, displayFw.getText())) {
    			sbloccoMotore();
    		} else {
            	JOptionPane.showMessageDialog(
    				this, 
    				Loader.messageBundle.getString("panel.register.error_confirm"), 
    				Loader.messageBundle.getString("loader.message.error"), 
    				JOptionPane.WARNING_MESSAGE
    			);
    		}
    	} else {
        	JOptionPane.showMessageDialog(
				this, 
				Loader.messageBundle.getString("panel.register.error_send"), 
				Loader.messageBundle.getString("loader.message.error"), 
				JOptionPane.WARNING_MESSAGE
			);
    	}
    }

    /**
     * Writes a new code to the device variable motorUnlockCode and waits for a type 2 reply within
     * the 200 limit. It then reads the variable back and compares. A missing reply, a null
     * read-back or a mismatch shows the motor_ko error. A match offers Yes to go on to
     * PANEL_CONNECT and otherwise exits. Exceptions, such as a non-numeric read-back, are only
     * printed.
     */
    private void sbloccoMotore() {
        // The cast keeps the low 32 bits of the clock, so the code differs between calls and can
        // be negative. The sign survives the string round trip, so parseInt of the read-back still
        // compares correctly.
        int motorCode = (int) System.currentTimeMillis();
        try {
            Serial.sendWriteVarString("motorUnlockCode", motorCode + "");
            DataPacket sp = Serial.getSerialResponse((byte) 2, 200);
            if (sp == null) {
	            JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("tabs.stats.motor_ko"), Loader.messageBundle.getString("loader.message.error"), JOptionPane.ERROR_MESSAGE);
            } else {
                String code = readValue("motorUnlockCode");
                if (code == null) {
    	            JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("tabs.stats.motor_ko"), Loader.messageBundle.getString("loader.message.error"), JOptionPane.ERROR_MESSAGE);
                } else {
                    int test = Integer.parseInt(code);
                    if (motorCode == test) {
                        System.out.println("Motore sbloccato");
            			int res = JOptionPane.showConfirmDialog(this, Loader.messageBundle.getString("tabs.stats.motor_ok"), Loader.messageBundle.getString("loader.message.info"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
            			if (res == JOptionPane.YES_OPTION) {
            				firePropertyChange("PANEL", "PANEL_REGISTER", "PANEL_CONNECT");
            			} else {
            	            System.exit(0);
            			}                        		
                    } else {
        	            JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("tabs.stats.motor_ko"), Loader.messageBundle.getString("loader.message.error"), JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
