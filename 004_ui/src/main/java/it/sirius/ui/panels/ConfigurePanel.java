/*
 * Swing panel that shows seven bike settings read from a device, lets the user edit them, and
 * writes them back over the serial link or saves and loads them through an encrypted settings
 * file. showData fills each control through readValue, keeps the read value as a baseline in the
 * old* fields and turns the matching LED green. Each edit runs a check method that compares the
 * control with its baseline and sets the LED green when they match and orange when they differ,
 * recording the result in states. The Next button asks for confirmation and calls send, which
 * writes the variables one by one and stops at the first one without a reply. Menu items added to
 * the shared file menu save the controls to a file, load a file into the controls through the same
 * check methods, or drop the file and reread the device.
 */
package it.sirius.ui.panels;

import it.sirius.Loader;
import it.sirius.console.DataPacket;
import it.sirius.console.Serial;
import it.sirius.db.Value;
import it.sirius.db.ValuesList;
import it.sirius.ui.MainForm;
import it.sirius.ui.panels.interfaces.PanelInterface;
import it.sirius.utils.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ConfigurePanel extends PanelInterface implements ActionListener {

	private static final long serialVersionUID = 7688701635165742641L;

	// Circonferenza ruota
	private final int CIRC_MIN = 1800;
	private final int CIRC_MAX = 2500;

	// parameter value constants
	private final String NO = "0";
	private final String YES = "1";
	private final String ALWAYS = "2";

	// led image objects
	private ImageIcon ledOK;
	private ImageIcon ledKO;

	// regione
	private int region = 0;

	// corona and pignone values
	private String[] coronaValues;
	private String[] pignoneValues;

	// arrays
	private String[] bikeTypeValues;
	private String[] shutdownValues;

	// the selected file
	private JLabel lblFilename;
	private String uploadFile = null;

	// old values
	private String oldCirconferenzaRuota;
	private String oldRadioLight;
	private String oldradioLightVoltage;
	private String oldTempoCambio;
	private int oldBikeType;
	private String oldRadioMapping;
	private int oldShutdownTime;

	// buttons, textfields, radios, etc...
	private JTextField circonferenzaRuota;
	private JRadioButton radioLightYes;
	private JRadioButton radioLightNo;
	private JRadioButton radioLightAlways;
	private JRadioButton radioLight6V;
	private JRadioButton radioLight12V;
	private JTextField tempoCambio;
	private JComboBox<String> bikeType;
	private JRadioButton radioMappingYes;
	private JRadioButton radioMappingNo;
	private JComboBox<String> shutdownTime;

	// the leds
	private JLabel led0;
	private JLabel led1;
	private JLabel led2;
	private JLabel led3;
	private JLabel led4;
	private JLabel led5;
	private JLabel led6;
	/**
	 * One flag per LED, same index as led0 to led6; true means the control still equals the device
	 * value. All start false, so before showData succeeds every LED is orange and Next treats the
	 * data as modified.
	 */
	private boolean[] states = new boolean[7];

	// File stuff
	private JFileChooser fc;
	private FileFilter ff;

	/**
	 * Constructor.
	 *
	 * @param code creates a JPanel with given name
	 * @param parent a reference to the parent frame
	 */
	public ConfigurePanel(String code, JFrame parent) {
		super(code, parent);

		// Green and orange LED images are loaded from the classpath once and shared by all seven
		// LEDs through setState.
		ledOK = new ImageIcon(Toolkit.getDefaultToolkit().getImage(
				getClass().getResource("/img/flat_green.png")));
		ledKO = new ImageIcon(Toolkit.getDefaultToolkit().getImage(
				getClass().getResource("/img/flat_orange.png")));

		// initialize global JFileChooser
		fc = new JFileChooser();
		// Absolute layout: each setting row sits 34 pixels below the previous one, from y 85 to y
		// 289, with its label at x 10, its control at x 220 and its LED at x 450.
		fc.setCurrentDirectory(new File("."));
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		setFileChooserFont(fc.getComponents(), new Font("Tahoma", Font.PLAIN, 12));
		fc.setFileFilter(new FileNameExtensionFilter("BINARY FILES", "bin", "BIN"));
		ff = fc.getFileFilter();

		/* -- option menu -- */
		createMenuFile();

		JLabel lblCfg = new JLabel(Loader.messageBundle.getString("panel.configure.selectedFile"));
		lblCfg.setBounds(10, 11, 200, 23);
		add(lblCfg);

		// display selected filename
		lblFilename = new JLabel(Loader.messageBundle.getString("panel.configure.noFile"));
		// The width is taken from the panel bounds at construction time, so the label does not
		// grow if the panel is resized later.
		lblFilename.setBounds(10, 33, (int) (getBounds().getWidth() - 20), 40);
		Border border = BorderFactory.createLineBorder(Color.BLACK, 1);
		Border margin = new EmptyBorder(10, 10, 10, 10);
		lblFilename.setBorder(new CompoundBorder(border, margin));
		add(lblFilename);

		/* -- bike parameters -- */
		JLabel lbl0 = new JLabel(Loader.messageBundle.getString("tabs.bike.circ_costr") + ":");
		lbl0.setBounds(10, 85, 200, 23);
		lbl0.setFont(new Font("Tahoma", Font.PLAIN, 11));
		add(lbl0);

		JLabel lbl1 = new JLabel(Loader.messageBundle.getString("tabs.bike.light") + ":");
		lbl1.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lbl1.setBounds(10, 119, 200, 23);
		add(lbl1);

		JLabel lbl2 = new JLabel(Loader.messageBundle.getString("tabs.bike.light_type") + ":");
		lbl2.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lbl2.setBounds(10, 153, 200, 23);
		add(lbl2);

		JLabel lbl3 = new JLabel(Loader.messageBundle.getString("tabs.bike.brk_time") + ":");
		lbl3.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lbl3.setBounds(10, 187, 200, 23);
		add(lbl3);

		JLabel lbl5 = new JLabel(Loader.messageBundle.getString("tabs.bike.bike_type") + ":");
		lbl5.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lbl5.setBounds(10, 221, 200, 23);
		add(lbl5);

		JLabel lbl6 = new JLabel(Loader.messageBundle.getString("tabs.bike.lock_mapping") + ":");
		lbl6.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lbl6.setBounds(10, 255, 200, 23);
		add(lbl6);

		JLabel lbl7 = new JLabel(Loader.messageBundle.getString("tabs.bike.shutdown") + ":");
		lbl7.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lbl7.setBounds(10, 289, 200, 23);
		add(lbl7);

		circonferenzaRuota = new JTextField();
		circonferenzaRuota.setBounds(220, 85, 200, 23);
		circonferenzaRuota.setFont(new Font("Tahoma", Font.PLAIN, 11));
		// Enter in the field fires the action command and losing focus runs the same check, so a
		// typed value is validated whichever way the user leaves the field.
		circonferenzaRuota.setActionCommand("circonferenza");
		circonferenzaRuota.addActionListener(this);
		circonferenzaRuota.addFocusListener(
			new FocusListener() {
		      public void focusLost(FocusEvent e) { checkCirconferenzaRuota(); }
		      public void focusGained(FocusEvent e) { /* not used */ }
			});
		add(circonferenzaRuota);

		// These radios are not in a ButtonGroup; checkLigth clears all three and selects the one
		// clicked, which is what keeps them mutually exclusive.
		radioLightYes = new JRadioButton(Loader.messageBundle.getString("tabs.bike.light_yes"));
		radioLightYes.setBounds(220, 119, 55, 23);
		radioLightYes.setFont(new Font("Tahoma", Font.PLAIN, 11));
		radioLightYes.setActionCommand("lightYes");
		radioLightYes.addActionListener(this);
		add(radioLightYes);

		radioLightNo = new JRadioButton(Loader.messageBundle.getString("tabs.bike.light_no"));
		radioLightNo.setBounds(277, 119, 55, 23);
		radioLightNo.setFont(new Font("Tahoma", Font.PLAIN, 11));
		radioLightNo.setActionCommand("lightNo");
		radioLightNo.addActionListener(this);
		add(radioLightNo);

		radioLightAlways = new JRadioButton(Loader.messageBundle.getString("tabs.bike.light_always"));
		radioLightAlways.setBounds(334, 119, 86, 23);
		radioLightAlways.setFont(new Font("Tahoma", Font.PLAIN, 11));
		radioLightAlways.setActionCommand("lightAlways");
		radioLightAlways.addActionListener(this);
		add(radioLightAlways);

		radioLight6V = new JRadioButton("6 V");
		radioLight6V.setBounds(220, 153, 55, 23);
		radioLight6V.setFont(new Font("Tahoma", Font.PLAIN, 11));
		radioLight6V.setActionCommand("light6V");
		radioLight6V.addActionListener(this);
		add(radioLight6V);

		radioLight12V = new JRadioButton("12 V");
		radioLight12V.setBounds(277, 153, 55, 23);
		radioLight12V.setFont(new Font("Tahoma", Font.PLAIN, 11));
		radioLight12V.setActionCommand("light12V");
		radioLight12V.addActionListener(this);
		add(radioLight12V);

		tempoCambio = new JTextField();
		tempoCambio.setBounds(220, 187, 200, 23);
		tempoCambio.setFont(new Font("Tahoma", Font.PLAIN, 11));
		tempoCambio.setActionCommand("tempoCambio");
		tempoCambio.addActionListener(this);
		tempoCambio.addFocusListener(
			new FocusListener() {
		      public void focusLost(FocusEvent e) { checkTempoCambio(); }
		      public void focusGained(FocusEvent e) { /* not used */ }
			});
		add(tempoCambio);

		// The combo index, not the displayed text, is what is stored, sent and compared, so the
		// order of these six entries must match the device's bike type numbering.
		bikeTypeValues = new String[6];
		bikeTypeValues[0] = Loader.messageBundle.getString("tabs.bike.bike_type_1");
		bikeTypeValues[1] = Loader.messageBundle.getString("tabs.bike.bike_type_2");
		bikeTypeValues[2] = Loader.messageBundle.getString("tabs.bike.bike_type_3");
		bikeTypeValues[3] = Loader.messageBundle.getString("tabs.bike.bike_type_4");
		bikeTypeValues[4] = Loader.messageBundle.getString("tabs.bike.bike_type_5");
		bikeTypeValues[5] = Loader.messageBundle.getString("tabs.bike.bike_type_6");

		// values for corona and pignone
		// the combo box index represents the corona and pignone values
		coronaValues = new String[6];
		coronaValues[0] = "50";
		coronaValues[1] = "38";
		coronaValues[2] = "34";
		coronaValues[3] = "34";
		coronaValues[4] = "34";
		coronaValues[5] = "34";

		pignoneValues = new String[6];
		pignoneValues[0] = "11";
		pignoneValues[1] = "11";
		pignoneValues[2] = "10";
		pignoneValues[3] = "10";
		pignoneValues[4] = "10";
		pignoneValues[5] = "10";

		bikeType = new JComboBox<String>(bikeTypeValues);
		bikeType.setBounds(220, 221, 200, 23);
		bikeType.setActionCommand("bikeType");
		bikeType.addActionListener(this);
		bikeType.setFont(new Font("Tahoma", Font.PLAIN, 11));
		bikeType.setBackground(Color.WHITE);
		add(bikeType);

		radioMappingYes = new JRadioButton(Loader.messageBundle.getString("tabs.bike.light_yes"));
		radioMappingYes.setBounds(220, 255, 70, 23);
		radioMappingYes.setFont(new Font("Tahoma", Font.PLAIN, 11));
		radioMappingYes.setActionCommand("mappingYes");
		radioMappingYes.addActionListener(this);
		add(radioMappingYes);

		radioMappingNo = new JRadioButton(Loader.messageBundle.getString("tabs.bike.light_no"));
		radioMappingNo.setBounds(300, 255, 70, 23);
		radioMappingNo.setFont(new Font("Tahoma", Font.PLAIN, 11));
		radioMappingNo.setActionCommand("mappingNo");
		radioMappingNo.addActionListener(this);
		add(radioMappingNo);

		// Items are the strings "0" to "60", 61 entries, so the combo index equals the number of
		// minutes and setSelectedItem only matches values written exactly in that form, such as
		// "15" and not "015".
		shutdownValues = new String[61];
		for (int j = 0; j < shutdownValues.length; j++)
			shutdownValues[j] = "" + j;

		shutdownTime = new JComboBox<String>(shutdownValues);
		shutdownTime.setBounds(220, 289, 200, 23);
		shutdownTime.setActionCommand("shutdown");
		shutdownTime.addActionListener(this);
		shutdownTime.setFont(new Font("Tahoma", Font.PLAIN, 11));
		shutdownTime.setBackground(Color.WHITE);
		add(shutdownTime);

		// ---------- LABEL LED ---------- //
		led0 = new JLabel();
		led0.setBounds(450, 85, 23, 23);
		add(led0);

		led1 = new JLabel();
		led1.setBounds(450, 119, 23, 23);
		add(led1);

		led2 = new JLabel();
		led2.setBounds(450, 153, 23, 23);
		add(led2);

		led3 = new JLabel();
		led3.setBounds(450, 187, 23, 23);
		add(led3);

		led4 = new JLabel();
		led4.setBounds(450, 221, 23, 23);
		add(led4);

		led5 = new JLabel();
		led5.setBounds(450, 255, 23, 23);
		add(led5);

		led6 = new JLabel();
		led6.setBounds(450, 289, 23, 23);
		// All LEDs start orange with their flags false until showData confirms each value from the
		// device.
		add(led6); setState(led0, 0, false);
		setState(led1, 1, false);
		setState(led2, 2, false);
		setState(led3, 3, false);
		setState(led4, 4, false);
		setState(led5, 5, false);
		setState(led6, 6, false);

		// ---------- JBUTTON BACK ---------- //
		JButton btnPrew = new JButton(Loader.messageBundle.getString("panel.configure.button.back"));
		btnPrew.setBounds(75, 385, 150, 23);
		btnPrew.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Notifies property change listeners of a move from this panel to the update
					// panel; nothing is written to the device.
					firePropertyChange("PANEL", "PANEL_CONFIG", "PANEL_UPDATE");
				}
			});
		add(btnPrew);

		// ---------- JBUTTON NEXT/WRITE ---------- //
		JButton btnNext = new JButton(
				Loader.messageBundle.getString("panel.configure.button.next"));
		btnNext.setBounds(395, 385, 150, 23);
		btnNext.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The Next button checks all seven flags: if every one is true nothing was
					// changed. On a YES answer the values are written to the device and the panel
					// moves on once all are written; on NO or a failed write it stays here.
					int res = -999;
					if (states[0] && states[1] && states[2] && states[3] &&
						states[4] && states[5] && states[6]) {
						System.out.println("nessun dato modificato");
						// nessun dato e' stato modificato
						res = JOptionPane.showConfirmDialog(parent,
							Loader.messageBundle.getString("panel.configure.modify_no"),
							Loader.messageBundle.getString("loader.message.info"),
							JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
					} else {
						System.out.println("modifica");
						// almeno un dato e' stato modificato
						res = JOptionPane.showConfirmDialog(parent,
							Loader.messageBundle.getString("panel.configure.modify_yes"),
							Loader.messageBundle.getString("loader.message.info"),
							JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
					}

					// send runs only on YES because of short-circuit evaluation, and the panel
					// change happens only when every write was acknowledged.
					if (res == JOptionPane.YES_OPTION && send()) {
						firePropertyChange("PANEL", "PANEL_CONFIG", "PANEL_REGISTER");
					}
				}
			});
		add(btnNext);

	}

	/**
	 * Rereads every setting from the device; each block runs only when readValue returns non-null,
	 * so a missing value leaves that control, its baseline and its LED as they were.
	 */
	@Override
	public void showData() {

		// let's load the data
		enableChange = false;
		String value = "";

		// this value is used to disable/enable some parameters
		value = readValue("countryRestrictions");
		// The region value has no null check and is parsed as an integer, so it must be read
		// before the enabled state of the mapping radios is set.
		region = Integer.parseInt(value);

		radioMappingNo.setEnabled(region != 2);
		radioMappingYes.setEnabled(region != 2);

		value = readValue("circCostruttore[mm]");
		if (value != null) {
			// The device may return a decimal such as "2100.0"; parsing as float and truncating
			// gives "2100", which becomes both the field text and the baseline, so the later text
			// comparison in checkCirconferenzaRuota matches.
			float f = Float.parseFloat(value);
			circonferenzaRuota.setText(((int) f) + "");
			oldCirconferenzaRuota = ((int) f) + "";
			setState(led0, 0, true);
		}

		value = readValue("lightPresent");
		if (value != null) {
			radioLightYes.setSelected(false);
			radioLightNo.setSelected(false);
			radioLightAlways.setSelected(false);
			// Any other value leaves all three radios cleared.
			switch (value) {
			case NO:
				radioLightNo.setSelected(true);
				break;
			case YES:
				radioLightYes.setSelected(true);
				break;
			case ALWAYS:
				radioLightAlways.setSelected(true);
				break;
			}
			oldRadioLight = value;
			setState(led1, 1, true);
		}

		value = readValue("light_6_12");
		if (value != null) {
			radioLight6V.setSelected(false);
			radioLight12V.setSelected(false);
			switch (value) {
			case NO:
				radioLight6V.setSelected(true);
				break;
			case YES:
				radioLight12V.setSelected(true);
				break;
			}
			oldradioLightVoltage = value;
			setState(led2, 2, true);
		}

		value = readValue("PAR_ExtCutTime");
		if (value != null) {
			tempoCambio.setText(value);
			oldTempoCambio = value;
			setState(led3, 3, true);
		}

		value = readValue("bikeType");
		if (value != null) {
			// The device value is used directly as the combo index, so it must lie between 0 and 5
			// for setSelectedIndex to accept it.
			bikeType.setSelectedIndex(Integer.parseInt(value));
			oldBikeType = bikeType.getSelectedIndex();
			setState(led4, 4, true);
		}

		value = readValue("lockMapping");
		if (value != null) {
			radioMappingNo.setSelected(false);
			radioMappingYes.setSelected(false);
			switch (value) {
			case NO:
				radioMappingNo.setSelected(true);
				break;
			case YES:
				radioMappingYes.setSelected(true);
				break;
			}
			oldRadioMapping = value;
			setState(led5, 5, true);
		}

		value = readValue("batteryTimeout[min]");
		if (value != null) {
			// The baseline is taken from the resulting index rather than the raw string, so
			// checkShutdownTime can compare indexes.
			shutdownTime.setSelectedItem(value);
			oldShutdownTime = shutdownTime.getSelectedIndex();
			setState(led6, 6, true);
		}

		enableChange = true;

		// if a file has been selected, load data on panel
		if (uploadFile != null)
			loadData();
	}

	@Override
	public void clearData() {
		// don't clear leds
	}

	/**
	 * Change the value of led.
	 *
	 * @param led the reference to the led
	 * @param index the index of the parameter
	 * @param state the state of the parameter
	 */
	public void setState(JLabel led, int index, boolean state) {
		if (state) led.setIcon(ledOK);
		else led.setIcon(ledKO);
		states[index] = state;
	}

	/*
	 * Handle changes to configure panel's parameters
	 */
	public void actionPerformed(ActionEvent e) {
		if (!enableChange)
			return;
		switch (e.getActionCommand()) {
		case "circonferenza":
			checkCirconferenzaRuota();
			break;
		case "lightNo":
			checkLigth(NO);
			break;
		case "lightYes":
			checkLigth(YES);
			break;
		case "lightAlways":
			checkLigth(ALWAYS);
			break;
		case "light6V":
			checkLigthVoltage(NO);
			break;
		case "light12V":
			checkLigthVoltage(YES);
			break;
		case "tempoCambio":
			checkTempoCambio();
			break;
		case "mappingNo":
			checkMapping(NO);
			break;
		case "mappingYes":
			checkMapping(YES);
			break;
		case "bikeType":
			checkBikeType();
			break;
		case "shutdown":
			checkShutdownTime();
			break;
		default:
			// should never get here
			break;
		}
	}

	/**
	 * Check if a valid number has been entered for the wheel circumference.
	 */
	private boolean checkCirconferenzaRuota() {
		int value;
		try {
			value = Integer.parseInt(circonferenzaRuota.getText());
		} catch (NumberFormatException nfe) {
			String message = Loader.messageBundle.getString("tabs.bike.wrong_circ_range");
			message = message.replace("~MIN~", "" + CIRC_MIN).replace("~MAX~", "" + CIRC_MAX);
			JOptionPane.showMessageDialog(
				this, message, Loader.messageBundle.getString("loader.message.error"), JOptionPane.WARNING_MESSAGE);

			// reset the value
			circonferenzaRuota.setText(oldCirconferenzaRuota);
			setState(led0, 0, true);
			return false;
		}

		if (value < CIRC_MIN || value > CIRC_MAX) {
			String message = Loader.messageBundle.getString("tabs.bike.wrong_circ_range");
			message = message.replace("~MIN~", "" + CIRC_MIN).replace("~MAX~", "" + CIRC_MAX);
			JOptionPane.showMessageDialog(
				this, message, Loader.messageBundle.getString("loader.message.error"), JOptionPane.WARNING_MESSAGE);

			// reset the value
			circonferenzaRuota.setText(oldCirconferenzaRuota);
			setState(led0, 0, true);
			return false;
		}

		// The comparison is on text, so "2100" against a baseline of "2100" is unchanged while
		// "02100" counts as changed even though it parses to the same number.
		setState(led0, 0, circonferenzaRuota.getText().equals(oldCirconferenzaRuota));
		return true;
	}

	/**
	 * Check if the new value for lights is different from the previous value.
	 * @param valueCompare the value to compare
	 */
	private boolean checkLigth(String valueCompare) {
		radioLightYes.setSelected(false);
		radioLightNo.setSelected(false);
		radioLightAlways.setSelected(false);

		switch (valueCompare) {
		case NO:
			radioLightNo.setSelected(true);
			break;
		case YES:
			radioLightYes.setSelected(true);
			break;
		case ALWAYS:
			radioLightAlways.setSelected(true);
			break;
		}
		setState(led1, 1, valueCompare.equals(oldRadioLight));
		return true;
	}

	/**
	 * Check if the new value for the light voltage is different from the previous value.
	 * @param valueCompare the value to compare
	 */
	private boolean checkLigthVoltage(String valueCompare) {
		radioLight6V.setSelected(false);
		radioLight12V.setSelected(false);

		switch (valueCompare) {
		case NO:
			radioLight6V.setSelected(true);
			break;
		case YES:
			radioLight12V.setSelected(true);
			break;
		}
		setState(led2, 2, valueCompare.equals(oldradioLightVoltage));
		return true;
	}

	/**
	 * Check if the new value for the braking time is different from the previous value.
	 */
	private boolean checkTempoCambio() {
		int value;
		try {
			value = Integer.parseInt(tempoCambio.getText());
		} catch (NumberFormatException nfe) {
			JOptionPane.showMessageDialog(
				this, Loader.messageBundle.getString("tabs.bike.wrong_brk_time") + " 0 -> 500",
				Loader.messageBundle.getString("loader.message.error"), JOptionPane.WARNING_MESSAGE);
			tempoCambio.setText(oldTempoCambio);
			return false;
		}

		if (value < 0 || value > 500) {
			JOptionPane.showMessageDialog(
				this, Loader.messageBundle.getString("tabs.bike.wrong_brk_time") + " 0 -> 500",
				Loader.messageBundle.getString("loader.message.error"), JOptionPane.WARNING_MESSAGE);
			tempoCambio.setText(oldTempoCambio);
			return false;
		}
		setState(led3, 3, tempoCambio.getText().equals(oldTempoCambio));
		return true;
	}

	/**
	 * Check if a different type has been selected.
	 */
	private boolean checkBikeType() {
		// Compares indexes, so choosing another type and then the original again turns the LED
		// green again.
		setState(led4, 4, bikeType.getSelectedIndex() == oldBikeType);
		return true;
	}

	/**
	 * Check if the new value for the lock mapping is different from the previous value.
	 * @param valueCompare the value to compare
	 */
	private boolean checkMapping(String valueCompare) {
		radioMappingYes.setSelected(false);
		radioMappingNo.setSelected(false);

		switch (valueCompare) {
		case NO:
			radioMappingNo.setSelected(true);
			break;
		case YES:
			radioMappingYes.setSelected(true);
			break;
		}
		setState(led5, 5, valueCompare.equals(oldRadioMapping));
		return true;
	}

	/**
	 * Check if a different shutdown time has been selected.
	 */
	private boolean checkShutdownTime() {
		setState(led6, 6, shutdownTime.getSelectedIndex() == oldShutdownTime);
		return true;
	}

	/**
	 * Send the selected values to the device; false when one was not acknowledged.
	 */
	private boolean send() {
		try {
			DataPacket sp = null;
			// send circCostruttore
			Serial.sendWriteVarString("circCostruttore[mm]", circonferenzaRuota.getText());
			sp = Serial.getSerialResponse((byte)0x02, 200);
			if (sp == null) throw new Exception();

			// send circonferenza
			Serial.sendWriteVarString("circonferenza[mm]", circonferenzaRuota.getText());
			sp = Serial.getSerialResponse((byte)0x02, 200);
			if (sp == null) throw new Exception();

			// send lightPresent
			String value = "";
			if (radioLightNo.isSelected()) value = NO;
			if (radioLightYes.isSelected()) value = YES;
			if (radioLightAlways.isSelected()) value = ALWAYS;
			Serial.sendWriteVarString("lightPresent", value);
			sp = Serial.getSerialResponse((byte)0x02, 200);
			if (sp == null) throw new Exception();

			// send light_6_12
			if (radioLight6V.isSelected()) value = NO;
			if (radioLight12V.isSelected()) value = YES;
			Serial.sendWriteVarString("light_6_12", value);
			sp = Serial.getSerialResponse((byte)0x02, 200);
			if (sp == null) throw new Exception();

			// send PAR_ExtCutTime
			Serial.sendWriteVarString("PAR_ExtCutTime", tempoCambio.getText());
			sp = Serial.getSerialResponse((byte)0x02, 200);
			if (sp == null) throw new Exception();

			// send bike type
			Serial.sendWriteVarString("bikeType", bikeType.getSelectedIndex() + "");
			sp = Serial.getSerialResponse((byte)0x02, 200);
			if (sp == null) throw new Exception();

			// send corona
			Serial.sendWriteVarString("corona", coronaValues[bikeType.getSelectedIndex()]);
			sp = Serial.getSerialResponse((byte)0x02, 200);
			if (sp == null) throw new Exception();

			// send pignonePiccolo
			Serial.sendWriteVarString("pignonePiccolo", pignoneValues[bikeType.getSelectedIndex()]);
			sp = Serial.getSerialResponse((byte)0x02, 200);
			if (sp == null) throw new Exception();

			// send lockMapping
			if (radioMappingNo.isSelected()) value = NO;
			if (radioMappingYes.isSelected()) value = YES;
			Serial.sendWriteVarString("lockMapping", value);
			sp = Serial.getSerialResponse((byte)0x02, 200);
			if (sp == null) throw new Exception();

			// send batteryTimeout[min]
			Serial.sendWriteVarString("batteryTimeout[min]", (String) shutdownTime.getSelectedItem());
			sp = Serial.getSerialResponse((byte)0x02, 200);
			if (sp == null) throw new Exception();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(
					this, Loader.messageBundle.getString("loader.message.write_ko"),
					Loader.messageBundle.getString("loader.message.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	* Save data to file by calling the file manager.
	*/
	private void saveData() {
		String filename = getFilename(Loader.messageBundle.getString("loader.file.save"), true, parent);
		// A cancelled dialog returns null and nothing is written.
		if (filename == null)
			return;

		// open the file
		try {
			String value = "";
			String content = "ACME_SERVICE_SOFTWARE\n";

			content += "countryRestrictions=" + region + "\n";

			content += "circCostruttore[mm]=" + circonferenzaRuota.getText() + "\n";

			if (radioLightNo.isSelected()) value = NO;
			if (radioLightYes.isSelected()) value = YES;
			if (radioLightAlways.isSelected()) value = ALWAYS;
			content += "lightPresent=" + value + "\n";

			if (radioLight6V.isSelected()) value = NO;
			if (radioLight12V.isSelected()) value = YES;
			content += "light_6_12=" + value + "\n";

			content += "PAR_ExtCutTime=" + tempoCambio.getText() + "\n";

			content += "bikeType=" + bikeType.getSelectedIndex() + "\n";

			// write corona
			content += "corona=" + coronaValues[bikeType.getSelectedIndex()] + "\n";

			// write pignonePiccolo
			content += "pignonePiccolo=" + pignoneValues[bikeType.getSelectedIndex()] + "\n";

			if (radioMappingNo.isSelected()) value = NO;
			if (radioMappingYes.isSelected()) value = YES;
			content += "lockMapping=" + value + "\n";

			// The item text is written as is, so the file holds the minutes value such as "30",
			// which loadData matches again with setSelectedItem.
			content += "batteryTimeout[min]=" + shutdownTime.getSelectedItem() + "\n";

			System.out.println(content);

			content = Utils.cryptDecrypt(content.getBytes());

			FileWriter fw = new FileWriter(filename);
			fw.write(content);
			fw.flush();
			fw.close();

			JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.message.file_ok"),
					Loader.messageBundle.getString("loader.message.info"), JOptionPane.INFORMATION_MESSAGE);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(
				this, Loader.messageBundle.getString("loader.message.file_ko"),
				Loader.messageBundle.getString("loader.message.error"), JOptionPane.ERROR_MESSAGE
			);
		}
	}

	/**
	 * Set the font of the components recursively.
	 *
	 * @param comp array of the JFileChooser components
	 * @param font the new font
	 */
	private void setFileChooserFont(Component[] comp, Font font) {
		for (int x = 0; x < comp.length; x++) {
			if (comp[x] instanceof Container)
				setFileChooserFont(((Container) comp[x]).getComponents(), font);
			try {
				comp[x].setFont(font);
			} catch (Exception e) {} // do nothing
		}
	}

	/**
	 * Show the file chooser.
	 *
	 * @param title title to dialog
	 * @param save whether to save file or load file
	 * @param frame the JFrame to attach the JFileChooser
	 * @return selected filename
	 */
	public String getFilename(String title, boolean save, JFrame frame) {
		String filename = null;

		fc.setDialogTitle(title);
		// Removing the active filter and setting the stored one again keeps the binary filter
		// selected even if the user picked another filter last time.
		fc.removeChoosableFileFilter(fc.getFileFilter());
		fc.setFileFilter(ff);

		// set current path
		String userHome = System.getProperty("user.home");
		File directory = new File(userHome + "/Acme");
		if (!directory.exists())
			directory.mkdir();
		fc.setCurrentDirectory(directory);

		// open the JFileChooser
		int returnVal = -1;
		if (save) returnVal = fc.showSaveDialog(frame);
		else returnVal = fc.showOpenDialog(frame);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			filename = fc.getSelectedFile().getAbsolutePath();
			if (filename == null) {
				JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.file.invalid"),
						Loader.messageBundle.getString("loader.message.error"), JOptionPane.ERROR_MESSAGE);
				return null;
			}
			// On save with the binary filter active the extension is added when missing, so
			// "setup" becomes "setup.bin" while "SETUP.BIN" is kept because the check is
			// case-insensitive.
			if (save && fc.getFileFilter().getDescription().equals("BINARY FILES")) {
				if (!filename.toLowerCase().endsWith(".bin")) filename += ".bin";
			}
		}
		return filename;
	}

	/**
	* Select the file to upload and show its name; false when the user cancels, keeping the
	* previous selection.
	*/
	private boolean selectFile() {
		String file = getFilename(Loader.messageBundle.getString("loader.file.upload"), false, parent);
		if (file == null)
			return false;
		uploadFile = file;

		// Backslashes are turned into slashes first so the name is cut correctly on either path
		// style, for example "C:\cfg\a.bin" gives "a.bin".
		String tmp = uploadFile.replace("\\", "/");
		tmp = tmp.substring(tmp.lastIndexOf("/") + 1);
		lblFilename.setText(tmp);
		return true;
	}

	/**
	 * Load data from the selected file.
	 */
	private void loadData() {
		// Decrypts the file, checks the header line, then collects every key=value pair before
		// applying any of them, so a malformed line anywhere rejects the file without touching the
		// controls; any exception is printed and the method returns.
		try {
			String content = Utils.cryptDecryptFromFile(uploadFile);
			BufferedReader in = new BufferedReader(new StringReader(content));
			String line = in.readLine();
			if (line == null || !line.equals("ACME_SERVICE_SOFTWARE")) {
				JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.file.invalid"),
						Loader.messageBundle.getString("loader.message.error"), JOptionPane.ERROR_MESSAGE);
				throw new Exception("invalid file");
			}

			// add values to list
			ValuesList vl = new ValuesList();
			while ((line = in.readLine()) != null) {
				if (line.equals("")) continue;
				// A line must split into exactly two parts: "key=" splits into one part because
				// trailing empty strings are dropped, and "a=b=c" into three, so both make the
				// file invalid.
				String[] row = line.split("=");
				if (row.length != 2) {
					JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.file.invalid"),
							Loader.messageBundle.getString("loader.message.error"), JOptionPane.ERROR_MESSAGE);
					throw new Exception("invalid file");
				}
				vl.addValue(new Value(row[0], row[1]));
			}
			// Each value is applied through the same check methods used for user edits, so the
			// LEDs show which file values differ from the device; keys not listed here, such as
			// corona and pignonePiccolo, are ignored.
			for (int i = 0; i < vl.getValuesSize(); i++) {
				System.out.println(vl.getValueAt(i).getName() + "   " + vl.getValueAt(i).getValue());
				switch (vl.getValueAt(i).getName()) {
				case "circCostruttore[mm]":
					circonferenzaRuota.setText(((int) Float.parseFloat(vl.getValueAt(i).getValue())) + "");
					checkCirconferenzaRuota();
					break;
				case "lightPresent":
					checkLigth(vl.getValueAt(i).getValue());
					break;
				case "light_6_12":
					checkLigthVoltage(vl.getValueAt(i).getValue());
					break;
				case "PAR_ExtCutTime":
					tempoCambio.setText(vl.getValueAt(i).getValue());
					checkTempoCambio();
					break;
				case "bikeType":
					bikeType.setSelectedIndex(Integer.parseInt(vl.getValueAt(i).getValue()));
					checkBikeType();
					break;
				case "lockMapping":
					checkMapping(vl.getValueAt(i).getValue());
					break;
				case "batteryTimeout[min]":
					shutdownTime.setSelectedItem(vl.getValueAt(i).getValue());
					checkShutdownTime();
					break;
				case "countryRestrictions":
					// Applying countryRestrictions from the file also updates whether the mapping
					// radios can be used, as showData does for the device value.
					region = Integer.parseInt(vl.getValueAt(i).getValue());
					radioMappingNo.setEnabled(region != 2);
					radioMappingYes.setEnabled(region != 2);
					break;
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	* Create the menu items for opening, saving and deselecting a file.
	*/
	private void createMenuFile() {
		// create menu Item for opening a file
		JMenuItem menuItemOpen = new JMenuItem(Loader.messageBundle.getString("panel.configure.openFile"));
		menuItemOpen.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuItemOpen.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// The file is loaded only when a new one was chosen; cancelling keeps the
					// current controls.
					if (selectFile())
						loadData();
				}
			});
		MainForm.menuFile.add(menuItemOpen);

		// create menu Item for saving a file
		JMenuItem menuItemSave = new JMenuItem(Loader.messageBundle.getString("panel.configure.saveFile"));
		menuItemSave.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuItemSave.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					saveData();
				}
			});
		MainForm.menuFile.add(menuItemSave);

		// create menu Item for deselecting a file
		JMenuItem menuItemDeselect = new JMenuItem(Loader.messageBundle.getString("panel.configure.deselectFile"));
		menuItemDeselect.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuItemDeselect.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// Clearing uploadFile before showData matters: with it still set, showData
					// would load the file again after reading the device.
					lblFilename.setText(Loader.messageBundle.getString("panel.configure.noFile"));
					uploadFile = null;	// deselect file
					showData();			// read values from the device
				}
			});
		MainForm.menuFile.add(menuItemDeselect);
	}
}
