/*
 * Ties a motor read over the serial link to a chassis number typed by the user, then unlocks the
 * motor. showData fills the read-only labels through readValue and the stored battery serials,
 * then asks Rest for a chassis already stored for the motor serial; if one exists, the user either
 * moves on or the program exits. The send button checks the inputs, sends and confirms the
 * registration through Rest, and only when both succeed writes an unlock code to the board and
 * reads it back. send reads its inputs from the labels, so showData must run first.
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
	 * The only field the user edits; the labels below are filled by showData, and send reads
	 * motorSn, displayFw and the battery labels back as the values to register.
	 */
	private final JTextField telaio;
	private final JLabel hwver;
	private final JLabel fwver;
	private final JLabel displayFw;
	private final JLabel odometer;
	private final JLabel motorSn;
	private final JLabel batterySn1;
	private final JLabel batterySn2;

	/**
	 * Costruttore di default
	 */
	public RegisterPanel() {
		// Passes an empty code and no parent frame; the superclass still looks the empty code up
		// as a title key when the message bundle is loaded.
		this("", null);
	}

	/**
	 * Costruttore con codice e parent
	 */
	public RegisterPanel(String code, JFrame parent) {
		super(code, parent);

		// Captions sit at x=10 and values at x=220, in rows 34 pixels apart from y=17; the
		// superclass sets no layout manager, so every bounds is set by hand.
		JLabel telaioLbl = new JLabel(Loader.messageBundle.getString("tabs.stats.telaio") + ":");
		telaioLbl.setBounds(10, 17, 200, 23);
		telaioLbl.setFont(new Font("Tahoma", Font.PLAIN, 11));
		this.add(telaioLbl);

		JLabel hwverLbl = new JLabel(Loader.messageBundle.getString("tabs.stats.hwver") + ":");
		hwverLbl.setFont(new Font("Tahoma", Font.PLAIN, 11));
		hwverLbl.setBounds(10, 51, 200, 23);
		this.add(hwverLbl);

		JLabel fwverLbl = new JLabel(Loader.messageBundle.getString("tabs.stats.fwver") + ":");
		fwverLbl.setFont(new Font("Tahoma", Font.PLAIN, 11));
		fwverLbl.setBounds(10, 85, 200, 23);
		this.add(fwverLbl);

		JLabel displayFwLbl = new JLabel(Loader.messageBundle.getString("tabs.stats.display_sn") + ":");
		displayFwLbl.setFont(new Font("Tahoma", Font.PLAIN, 11));
		displayFwLbl.setBounds(10, 119, 200, 23);
		this.add(displayFwLbl);

		JLabel odometerLbl = new JLabel(Loader.messageBundle.getString("tabs.stats.odo") + ":");
		odometerLbl.setFont(new Font("Tahoma", Font.PLAIN, 11));
		odometerLbl.setBounds(10, 153, 200, 23);
		this.add(odometerLbl);

		JLabel motorSnLbl = new JLabel(Loader.messageBundle.getString("tabs.stats.motor_sn") + ":");
		motorSnLbl.setFont(new Font("Tahoma", Font.PLAIN, 11));
		motorSnLbl.setBounds(10, 187, 200, 23);
		this.add(motorSnLbl);

		JLabel batterySn1Lbl = new JLabel(Loader.messageBundle.getString("tabs.stats.battery_sn_1") + ":");
		batterySn1Lbl.setFont(new Font("Tahoma", Font.PLAIN, 11));
		batterySn1Lbl.setBounds(10, 221, 200, 23);
		this.add(batterySn1Lbl);

		JLabel batterySn2Lbl = new JLabel(Loader.messageBundle.getString("tabs.stats.battery_sn_2") + ":");
		batterySn2Lbl.setFont(new Font("Tahoma", Font.PLAIN, 11));
		batterySn2Lbl.setBounds(10, 255, 200, 23);
		this.add(batterySn2Lbl);

		telaio = new JTextField();
		telaio.setBounds(220, 17, 200, 23);
		telaio.setFont(new Font("Tahoma", Font.PLAIN, 11));
		this.add(telaio);

		hwver = new JLabel();
		hwver.setBounds(220, 51, 200, 23);
		hwver.setFont(new Font("Tahoma", Font.PLAIN, 11));
		hwver.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
		this.add(hwver);

		fwver = new JLabel();
		fwver.setBounds(220, 85, 200, 23);
		fwver.setFont(new Font("Tahoma", Font.PLAIN, 11));
		fwver.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
		this.add(fwver);

		displayFw = new JLabel();
		displayFw.setBounds(220, 119, 200, 23);
		displayFw.setFont(new Font("Tahoma", Font.PLAIN, 11));
		displayFw.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
		this.add(displayFw);

		odometer = new JLabel();
		odometer.setBounds(220, 153, 200, 23);
		odometer.setFont(new Font("Tahoma", Font.PLAIN, 11));
		odometer.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
		this.add(odometer);

		motorSn = new JLabel();
		motorSn.setBounds(220, 187, 200, 23);
		motorSn.setFont(new Font("Tahoma", Font.PLAIN, 11));
		motorSn.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
		this.add(motorSn);

		batterySn1 = new JLabel();
		batterySn1.setBounds(220, 221, 200, 23);
		batterySn1.setFont(new Font("Tahoma", Font.PLAIN, 11));
		batterySn1.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
		this.add(batterySn1);

		batterySn2 = new JLabel();
		batterySn2.setBounds(220, 255, 200, 23);
		batterySn2.setFont(new Font("Tahoma", Font.PLAIN, 11));
		batterySn2.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
		this.add(batterySn2);

		JButton btnPrew = new JButton(Loader.messageBundle.getString("panel.register.button.back"));
		btnPrew.setBounds(75, 385, 150, 23);
		btnPrew.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Old and new values differ, so the event always reaches the PANEL listeners
				// registered on this panel, which decide what comes next.
				RegisterPanel.this.firePropertyChange("PANEL", "PANEL_UPDATE", "PANEL_CONFIG");
			}

		});
		this.add(btnPrew);

		JButton btnSend = new JButton(Loader.messageBundle.getString("panel.register.button.send"));
		btnSend.setBounds(395, 385, 150, 23);
		btnSend.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				RegisterPanel.this.send();
			}

		});
		this.add(btnSend);
	}

	@Override
	public void showData() {
		// Each call is a separate request and reply over the serial link; a failed read returns
		// null, which leaves the label showing nothing.
		hwver.setText(this.readValue("HWVer"));
		fwver.setText(this.readValue("FWVer"));
		displayFw.setText(this.readValue("displayFw"));

		// Ottengo l'odometro
		try {
			// The reading is divided by 1000 and shown with at most two decimals, so 1500 becomes
			// 1.5, with separators from the default locale; a null or non-numeric reading throws
			// and the label keeps its previous text.
			Float odo = Float.parseFloat(this.readValue("odometer[m]"));
			odo = odo / 1000.0f;
			DecimalFormat df = new DecimalFormat();
			df.setMaximumFractionDigits(2);
			odometer.setText(df.format(odo));
		} catch (Exception ex) {
		}

		// Calcolo il seriale del motore
		try {
	        int mSn = Integer.parseInt(this.readValue("motorSerialNumber"));
	        // The binary string of a negative int has 32 digits, so parsing it as a long reads the
	        // same bits as unsigned: -1 shows as 4294967295. A serial that is missing or not a
	        // number shows empty, and the rest of the data is still filled.
	        long motorSnNumber = Long.parseLong(Integer.toBinaryString(mSn), 2);

	        // visualizzo i dati relativi al motore
	        motorSn.setText(motorSnNumber + "");
		} catch (NumberFormatException ex) {
			motorSn.setText("");
		}
        // Battery serials come from the stored initial values, not from the board; send treats "-"
        // as a missing serial.
        batterySn1.setText(Loader.initialDBValues.getSerialBat1());
        batterySn2.setText(Loader.initialDBValues.getSerialBat2());

        // recupero il numero di telaio
        String numeroTelaio = Rest.restGetData(motorSn.getText());
        System.out.println("numeroTelaio = " + numeroTelaio);

        // se il numero di telaio esiste, il motore è già stato registrato
        if (numeroTelaio != null && !numeroTelaio.trim().isEmpty()) {
			// The typed field is overwritten with the stored chassis number.
			telaio.setText(numeroTelaio);

	        String message = Loader.messageBundle.getString("panel.register.registered");
	        // SSSSS and TTTTT are placeholders in the bundle text.
	        message = message.replace("SSSSS", motorSn.getText());
	        message = message.replace("TTTTT", numeroTelaio);
	        int res = JOptionPane.showConfirmDialog(this, message, Loader.messageBundle.getString("loader.message.info"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
	        if (res == JOptionPane.YES_OPTION) {
	            this.firePropertyChange("PANEL", "PANEL_REGISTER", "PANEL_CONNECT");
	        } else {
	            // Any answer but Yes, closing the dialog included, ends the whole program.
	            System.exit(0);
	        }
        }
	}

	@Override
	public void clearData() {
		// Only the chassis field is reset; the read-only labels keep their values until showData
		// runs again.
		this.telaio.setText("");
	}

	/**
	 * Each step shows a warning and returns on failure, so the order is battery serial, chassis,
	 * send, confirm, unlock, and no later step runs after a failed one.
	 */
	private void send() {
		String serialeBatteria = this.batterySn1.getText();
		// Battery 1 is used when set; battery 2 only when battery 1 reads "-".
		if (serialeBatteria.equals("-")) {
			serialeBatteria = this.batterySn2.getText();
		}

		if (serialeBatteria.equals("-")) {
			JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("panel.register.seriali_batteria"), Loader.messageBundle.getString("loader.message.error"), JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Whitespace-only text is rejected, but non-blank text is sent untrimmed.
		if (telaio.getText().trim().equals("")) {
			JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("panel.register.insert_telaio"), Loader.messageBundle.getString("loader.message.error"), JOptionPane.WARNING_MESSAGE);
			return;
		}

		if (!Rest.restSendData(motorSn.getText(), MainForm.CUSTOMER_CODE, telaio.getText(), serialeBatteria, displayFw.getText(), MainForm.ASSEMBLY_SITE, MainForm.REFERENT)) {
			JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("panel.register.error_send"), Loader.messageBundle.getString("loader.message.error"), JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Runs only after the send call succeeded, with the same seven arguments.
		if (!Rest.restConfirmData(motorSn.getText(), MainForm.CUSTOMER_CODE, telaio.getText(), serialeBatteria, displayFw.getText(), MainForm.ASSEMBLY_SITE, MainForm.REFERENT)) {
			JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("panel.register.error_confirm"), Loader.messageBundle.getString("loader.message.error"), JOptionPane.WARNING_MESSAGE);
			return;
		}

		this.sbloccoMotore();
	}

	/**
	 * The motor counts as unlocked only when the value read back equals the value written; every
	 * other outcome shows the motor_ko error.
	 */
	private void sbloccoMotore() {
        // genero il codice di sblocco motore
        int motorCode = (int) System.currentTimeMillis();

        // The int cast keeps only the low 32 bits of the clock, so the code can be negative;
        // parseInt below accepts the minus sign, so an exact echo still compares equal.
        try {
            // scrivo il codice di sblocco motore
            Serial.sendWriteVarString("motorUnlockCode", motorCode + "");

            // attendo la risposta
            DataPacket sp = Serial.getSerialResponse((byte) 2, 200L);

            // se null ritorno
            if (sp == null) {
			    JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("tabs.stats.motor_ko"), Loader.messageBundle.getString("loader.message.error"), JOptionPane.ERROR_MESSAGE);
                return;
            }

            // provo a leggere la variabile
            String code = this.readValue("motorUnlockCode");

            // se ritorno null
            if (code == null) {
			    JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("tabs.stats.motor_ko"), Loader.messageBundle.getString("loader.message.error"), JOptionPane.ERROR_MESSAGE);
                return;
            }

            // A non-numeric reply throws here and ends in the catch below, which shows the
            // failure as the other branches do.
            int test = Integer.parseInt(code);

            if (motorCode == test) {
                System.out.println("Motore sbloccato");
			    int res = JOptionPane.showConfirmDialog(this, Loader.messageBundle.getString("tabs.stats.motor_ok"), Loader.messageBundle.getString("loader.message.info"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
			    if (res == JOptionPane.YES_OPTION) {
			        this.firePropertyChange("PANEL", "PANEL_REGISTER", "PANEL_CONNECT");
			    } else {
			        System.exit(0);
			    }
            } else {
			    JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("tabs.stats.motor_ko"), Loader.messageBundle.getString("loader.message.error"), JOptionPane.ERROR_MESSAGE);
            }
		} catch (Exception ex) {
			// Errors from the write, the wait or the parse all end here with the same message.
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("tabs.stats.motor_ko"), Loader.messageBundle.getString("loader.message.error"), JOptionPane.ERROR_MESSAGE);
		}
	}
}
