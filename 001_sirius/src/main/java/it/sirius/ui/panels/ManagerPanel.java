/*
 * Swing panel that reads a connected e-bike's controller variables over the serial link, shows
 * bike, component and settings values, and writes light, timing and wheel-circumference settings
 * back to the device. showData opens the port if needed and reads each variable through
 * getSerialVariableValue, one request and one reply per name. It maps raw codes to display text
 * and compares device versions with versions stored in bundled resource files, while clearData
 * returns the shown values to placeholders. Each settings control sends a write, waits for the
 * reply and then confirms with a dialog; the slider listener is detached whenever code moves the
 * slider, so only user moves write. Hidden labels hold extra values that the getters expose
 * together with the visible ones, and the bottom buttons switch panels through the "PANEL"
 * property, build a report on a background thread, or close the port and hand over to an updater
 * launcher.
 */
package it.sirius.ui.panels;

import it.sirius.Loader;
import it.sirius.console.DataPacket;
import it.sirius.console.Serial;
import it.sirius.polini.rest.Rest;
import it.sirius.process.PoliniUpdaterLauncher;
import it.sirius.reports.WordReportCreator;
import it.sirius.ui.MainForm;
import it.sirius.ui.panels.interfaces.PanelInterface;
import it.sirius.utils.Utils;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Path;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jssc.SerialPort;
import jssc.SerialPortException;

public class ManagerPanel extends PanelInterface {

	private static final long serialVersionUID = -2420865604581581012L;

	/**
	 * Shows the wheel circumference in millimetres; it starts as "..." and is set by showData only
	 * when both circumferences were read, and by the slider listener after an acknowledged write.
	 */
	private JLabel lblCircValue;

	/**
	 * ebike
	 */
	private JLabel lblType;
	/**
	 * These labels start as "-"; showData always rewrites lblType, lblVelocityMax and lblKmTot,
	 * but lblNrTelaio keeps its previous text when the frame-number lookup yields nothing, so
	 * clearData is what returns it to "-".
	 */
	private JLabel lblNrTelaio;
	private JLabel lblVelocityMax;
	private JLabel lblKmTot;

	/**
	 * bike items
	 */
	private JLabel lblTypeMotor;
	private JLabel lblFirmwareMotor;
	private JLabel lblSerialMotor;
	private JLabel lblBleCoreMotor;
	private JLabel lblBleAppMotor;
	private JLabel lblTypeDisplay;
	private JLabel lblFirmwareDisplay;
	private JLabel lblTypeBattery;
	private JLabel lblVoltageBattery;
	private JLabel lblSerialBattery;

	/**
	 * settaggi
	 */
	private JRadioButton btn6VLights;
	/**
	 * The five light radio buttons are not in a ButtonGroup, so clicking a selected one toggles it
	 * off; each listener undoes that toggle itself and, after the device acknowledges, deselects
	 * the other buttons of its group.
	 */
	private JRadioButton btn12VLights;
	private JRadioButton btnYesLights;
	private JRadioButton btnNoLights;
	private JRadioButton btnAlwaysLights;
	/**
	 * Both text fields send their raw text to the device when Enter is pressed; showData fills
	 * them with whole numbers read from the device.
	 */
	private JTextField txtTimeCutOff;
	private JTextField txtTimeShutdown;

	// dati non visibili
	private JLabel lblBatteryChargeState;
	/**
	 * These labels are never added to the panel: they only carry values read at the end of
	 * showData for the getters, either raw device text or "SI"/"NO" update flags, and stay empty
	 * until then.
	 */
	private JLabel lblBatteryCicles;
	private JLabel lblGearSensor;
	private JLabel lblIsUpdatedDisplay;
	private JLabel lblIsUpdatedMotor;
	private JLabel lblIsUpdatedBleCore;
	private JLabel lblIsUpdatedBleApp;
	private JLabel lblKmPart0;
	private JLabel lblKmPart1;
	private JLabel lblKmPart2;
	private JLabel lblKmPart3;
	private JLabel lblKmPart4;
	private JLabel lblKmPart5;

	/**
	 * settaggi
	 */
	private JSlider percRuota;
	/**
	 * Kept in a field so showData and clearData can detach and reattach the same instance around
	 * programmatic setValue calls.
	 */
	private SliderListener percRuotaListener = new SliderListener();

	/**
	 * Current and manufacturer wheel circumference in whole millimetres; showData resets both to 0
	 * and refills them from the device, and the slider listener uses circumferenceCostrMm as its
	 * base and updates circumferenceMm after an acknowledged write.
	 */
	private int circumferenceMm = 0;
	private int circumferenceCostrMm = 0;

	/**
	 * Create the panel.
	 */
	public ManagerPanel() {
		// Builds the same component tree as the two-argument constructor, using the superclass's
		// no-argument constructor.
		initComponents();
	}

	/**
	 * Create the panel.
	 */
	public ManagerPanel(String code, JFrame parent) {
		super(code, parent);

		initComponents();
	}

	/**
	 * Builds every component with absolute bounds and wires its listeners; value labels show "-"
	 * until showData runs. Texts come from Loader.messageBundle, so every key used here must exist
	 * there or getString throws MissingResourceException.
	 */
	private void initComponents() {
		this.setBackground(Color.decode("#F3F3F3"));

		// da non visualizzare
		this.lblBatteryChargeState = new JLabel("");
		this.lblBatteryCicles = new JLabel("");
		this.lblGearSensor = new JLabel("");
		this.lblIsUpdatedDisplay = new JLabel("");
		this.lblIsUpdatedMotor = new JLabel("");
		this.lblIsUpdatedBleCore = new JLabel("");
		this.lblIsUpdatedBleApp = new JLabel("");
		this.lblKmPart0 = new JLabel("");
		this.lblKmPart1 = new JLabel("");
		this.lblKmPart2 = new JLabel("");
		this.lblKmPart3 = new JLabel("");
		this.lblKmPart4 = new JLabel("");
		this.lblKmPart5 = new JLabel("");

		JPanel rect1 = new JPanel();
		rect1.setBounds(11, 0, this.getWidth() - 20, 17);
		rect1.setBackground(Color.decode("#FFFFFF"));
		rect1.setBorder(BorderFactory.createLineBorder(Color.decode("#CDCDCD")));
		rect1.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		JLabel lblEbikeHeader = new JLabel(Loader.messageBundle.getString("tabs.bike.ebike"));
		rect1.add(lblEbikeHeader);

		// box ebike
		JPanel rect2 = new JPanel();
		rect2.setBounds(11, 0, 600, 65);
		rect2.setBorder(BorderFactory.createLineBorder(Color.decode("#CDCDCD")));

		JLabel lblTypeHeader = new JLabel(Loader.messageBundle.getString("tabs.bike.ebike_tipo"));
		lblTypeHeader.setBounds(100, 16, 40, 20);
		lblTypeHeader.setFont(new Font("Tahoma", Font.PLAIN, 12));
		this.lblType = new JLabel("-");
		this.lblType.setBounds(100, 36, 70, 20);
		this.lblType.setFont(new Font("Tahoma", Font.PLAIN, 12));

		JLabel lblNrTelaioHeader = new JLabel(Loader.messageBundle.getString("tabs.bike.ebike_telaio"));
		lblNrTelaioHeader.setBounds(200, 16, 170, 20);
		lblNrTelaioHeader.setFont(new Font("Tahoma", Font.PLAIN, 12));
		this.lblNrTelaio = new JLabel("-");
		this.lblNrTelaio.setBounds(200, 36, 170, 20);
		this.lblNrTelaio.setFont(new Font("Tahoma", Font.PLAIN, 12));

		JLabel lblVelocityMaxHeader = new JLabel(Loader.messageBundle.getString("tabs.bike.ebike_vel_max"));
		lblVelocityMaxHeader.setBounds(380, 16, 70, 20);
		lblVelocityMaxHeader.setFont(new Font("Tahoma", Font.PLAIN, 12));
		this.lblVelocityMax = new JLabel("-");
		this.lblVelocityMax.setBounds(380, 36, 70, 20);
		this.lblVelocityMax.setFont(new Font("Tahoma", Font.PLAIN, 12));

		JLabel lblKmTotHeader = new JLabel(Loader.messageBundle.getString("tabs.bike.ebike_km_tot"));
		lblKmTotHeader.setBounds(480, 16, 120, 20);
		lblKmTotHeader.setFont(new Font("Tahoma", Font.PLAIN, 12));
		this.lblKmTot = new JLabel("-");
		this.lblKmTot.setBounds(480, 36, 75, 20);
		this.lblKmTot.setFont(new Font("Tahoma", Font.PLAIN, 12));

		// box componenti
		JPanel rect3 = new JPanel();
		rect3.setBounds(11, 84, 600, 150);
		rect3.setBorder(BorderFactory.createLineBorder(Color.decode("#CDCDCD")));
		JLabel lblComponenti = new JLabel("  " + Loader.messageBundle.getString("tabs.bike.componenti"));
		lblComponenti.setBounds(11, 84, this.getWidth() - 22, 20);
		lblComponenti.setFont(new Font("Tahoma", Font.PLAIN, 12));
		lblComponenti.setForeground(Color.white);
		// A JLabel paints its background colour only when opaque, so without this the coloured
		// header bar would not appear.
		lblComponenti.setOpaque(true);
		lblComponenti.setBackground(Color.decode("#326FB3"));

		// voci
		JLabel lblTypeItemHeader = new JLabel(Loader.messageBundle.getString("tabs.bike.comp_tipo"));
		lblTypeItemHeader.setBounds(100, 114, 80, 20);
		lblTypeItemHeader.setFont(new Font("Tahoma", Font.PLAIN, 12));
		JLabel lblMotorItemHeader = new JLabel(Loader.messageBundle.getString("tabs.bike.comp_motore") + ":");
		lblMotorItemHeader.setBounds(20, 134, 60, 20);
		lblMotorItemHeader.setFont(new Font("Tahoma", Font.PLAIN, 12));
		JLabel lblDisplayItemHeader = new JLabel(Loader.messageBundle.getString("tabs.bike.comp_display") + ":");
		lblDisplayItemHeader.setBounds(20, 164, 60, 20);
		lblDisplayItemHeader.setFont(new Font("Tahoma", Font.PLAIN, 12));
		JLabel lblBatteryItemHeader = new JLabel(Loader.messageBundle.getString("tabs.bike.comp_batteria") + ":");
		lblBatteryItemHeader.setBounds(20, 194, 60, 20);
		lblBatteryItemHeader.setFont(new Font("Tahoma", Font.PLAIN, 12));

		// campi motore
		this.lblTypeMotor = new JLabel("-");
		this.lblTypeMotor.setBounds(100, 134, 80, 20);
		this.lblTypeMotor.setFont(new Font("Tahoma", Font.PLAIN, 12));
		this.lblFirmwareMotor = new JLabel("-");
		this.lblFirmwareMotor.setBounds(200, 134, 80, 20);
		this.lblFirmwareMotor.setFont(new Font("Tahoma", Font.PLAIN, 12));
		this.lblSerialMotor = new JLabel("-");
		this.lblSerialMotor.setBounds(300, 134, 200, 20);
		this.lblSerialMotor.setFont(new Font("Tahoma", Font.PLAIN, 12));
		this.lblBleCoreMotor = new JLabel("-");
		this.lblBleCoreMotor.setBounds(400, 134, 100, 20);
		this.lblBleCoreMotor.setFont(new Font("Tahoma", Font.PLAIN, 12));
		this.lblBleAppMotor = new JLabel("-");
		this.lblBleAppMotor.setBounds(500, 134, 50, 20);
		this.lblBleAppMotor.setFont(new Font("Tahoma", Font.PLAIN, 12));

		// campi display
		this.lblTypeDisplay = new JLabel("-");
		this.lblTypeDisplay.setBounds(100, 164, 90, 20);
		this.lblTypeDisplay.setFont(new Font("Tahoma", Font.PLAIN, 12));
		this.lblFirmwareDisplay = new JLabel("-");
		this.lblFirmwareDisplay.setBounds(200, 164, 90, 20);
		this.lblFirmwareDisplay.setFont(new Font("Tahoma", Font.PLAIN, 12));

		// Display and battery columns that have no device value are plain local labels that always
		// show "-"; clearData and showData never touch them.
		JLabel lblSerialDisplay = new JLabel("-");
		lblSerialDisplay.setBounds(300, 164, 90, 20);
		lblSerialDisplay.setFont(new Font("Tahoma", Font.PLAIN, 12));

		JLabel lblBleCoreDisplay = new JLabel("-");
		lblBleCoreDisplay.setBounds(400, 164, 90, 20);
		lblBleCoreDisplay.setFont(new Font("Tahoma", Font.PLAIN, 12));

		JLabel lblBleAppDisplay = new JLabel("-");
		lblBleAppDisplay.setBounds(500, 164, 90, 20);
		lblBleAppDisplay.setFont(new Font("Tahoma", Font.PLAIN, 12));

		// campi batteria
		this.lblTypeBattery = new JLabel("-");
		this.lblTypeBattery.setBounds(100, 194, 110, 20);
		this.lblTypeBattery.setFont(new Font("Tahoma", Font.PLAIN, 12));
		this.lblVoltageBattery = new JLabel("-");
		this.lblVoltageBattery.setBounds(200, 194, 110, 20);
		this.lblVoltageBattery.setFont(new Font("Tahoma", Font.PLAIN, 12));
		this.lblSerialBattery = new JLabel("-");
		this.lblSerialBattery.setBounds(300, 194, 200, 20);
		this.lblSerialBattery.setFont(new Font("Tahoma", Font.PLAIN, 12));

		JLabel lblBleAppBattery = new JLabel("-");
		lblBleAppBattery.setBounds(500, 194, 90, 20);
		lblBleAppBattery.setFont(new Font("Tahoma", Font.PLAIN, 12));

		// voci
		JLabel lblFirmwareItemHeader = new JLabel(Loader.messageBundle.getString("report.firmware"));
		lblFirmwareItemHeader.setBounds(200, 114, 90, 20);
		lblFirmwareItemHeader.setFont(new Font("Tahoma", Font.PLAIN, 12));

		JLabel lblSerialItemHeader = new JLabel(Loader.messageBundle.getString("tabs.bike.comp_seriale"));
		lblSerialItemHeader.setBounds(300, 114, 90, 20);
		lblSerialItemHeader.setFont(new Font("Tahoma", Font.PLAIN, 12));

		JLabel lblBleCoreItemHeader = new JLabel(Loader.messageBundle.getString("tabs.bike.comp_blecore"));
		lblBleCoreItemHeader.setBounds(400, 114, 90, 20);
		lblBleCoreItemHeader.setFont(new Font("Tahoma", Font.PLAIN, 12));

		JLabel lblBleAppItemHeader = new JLabel(Loader.messageBundle.getString("tabs.bike.comp_bleapp"));
		lblBleAppItemHeader.setBounds(500, 114, 100, 20);
		lblBleAppItemHeader.setFont(new Font("Tahoma", Font.PLAIN, 12));

		// box settaggi
		JPanel rect4 = new JPanel();
		rect4.setBounds(10, 253, this.getWidth() - 20, 160);
		rect4.setBorder(BorderFactory.createLineBorder(Color.decode("#CDCDCD")));
		JLabel lblSettaggi = new JLabel("  " + Loader.messageBundle.getString("tabs.bike.settaggi"));
		lblSettaggi.setBounds(11, 254, this.getWidth() - 22, 20);
		lblSettaggi.setFont(new Font("Tahoma", Font.PLAIN, 12));
		lblSettaggi.setForeground(Color.white);
		lblSettaggi.setOpaque(true);
		lblSettaggi.setBackground(Color.decode("#00ADF4"));

		// components
		JLabel lblLightsHeader = new JLabel(Loader.messageBundle.getString("tabs.bike.light"));
		lblLightsHeader.setBounds(21, 278, 50, 20);
		lblLightsHeader.setFont(new Font("Tahoma", Font.PLAIN, 12));

		this.btn6VLights = new JRadioButton("6V");
		this.btn6VLights.setBounds(150, 278, 50, 20);
		this.btn6VLights.setFont(new Font("Tahoma", Font.PLAIN, 12));
		this.btn6VLights.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// if not selected, i don't use this command
				if (!ManagerPanel.this.btn6VLights.isSelected()) {
					ManagerPanel.this.btn6VLights.setSelected(true);
					return;
				}

				// The listener runs on the event thread, so the UI waits until getSerialResponse
				// returns; a null packet or an exception counts as a failed write.
				Serial.sendWriteVarString("light_6_12", "0");
				try {
					DataPacket dp = Serial.getSerialResponse((byte) 2, 200);
					if (dp != null) {
						// Only after the device answered is the other voltage button cleared,
						// keeping at most one of the pair selected.
						ManagerPanel.this.btn12VLights.setSelected(false);
						JOptionPane.showMessageDialog(null, "dato aggiornato");
					} else {
						// ERROR
						ManagerPanel.this.btn6VLights.setSelected(false);
						// On failure only the clicked button is cleared again; the other keeps
						// whatever state it had before the click.
						JOptionPane.showMessageDialog(null, "errore: dato non aggiornato");
					}
				} catch (Exception e1) {
					// ERROR
					ManagerPanel.this.btn6VLights.setSelected(false);
					JOptionPane.showMessageDialog(null, "errore: dato non aggiornato");
					e1.printStackTrace();
				}
			}
		});

		this.btn12VLights = new JRadioButton("12V");
		this.btn12VLights.setBounds(200, 278, 50, 20);
		this.btn12VLights.setFont(new Font("Tahoma", Font.PLAIN, 12));
		this.btn12VLights.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// if not selected, i don't use this command
				if (!ManagerPanel.this.btn12VLights.isSelected()) {
					ManagerPanel.this.btn12VLights.setSelected(true);
					return;
				}

				// Same protocol as the 6V button but writing value 1; the toggle guard and the
				// failure handling work the same way.
				Serial.sendWriteVarString("light_6_12", "1");
				try {
					DataPacket dp = Serial.getSerialResponse((byte) 2, 200);
					if (dp != null) {
						ManagerPanel.this.btn6VLights.setSelected(false);
						JOptionPane.showMessageDialog(null, "dato aggiornato");
					} else {
						// ERROR
						ManagerPanel.this.btn12VLights.setSelected(false);
						JOptionPane.showMessageDialog(null, "errore: dato non aggiornato");
					}
				} catch (Exception e1) {
					// ERROR
					ManagerPanel.this.btn12VLights.setSelected(false);
					JOptionPane.showMessageDialog(null, "errore: dato non aggiornato");
					e1.printStackTrace();
				}
			}
		});

		this.btnYesLights = new JRadioButton(Loader.messageBundle.getString("tabs.bike.light_yes"));
		this.btnYesLights.setBounds(290, 278, 50, 20);
		this.btnYesLights.setFont(new Font("Tahoma", Font.PLAIN, 12));
		this.btnYesLights.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// if not selected, i don't use this command
				if (!ManagerPanel.this.btnYesLights.isSelected()) {
					ManagerPanel.this.btnYesLights.setSelected(true);
					return;
				}

				// lightPresent takes 1 here, 0 from the No button and 2 from the Always button;
				// showData maps the same three values back to these buttons.
				Serial.sendWriteVarString("lightPresent", "1");
				try {
					DataPacket dp = Serial.getSerialResponse((byte) 2, 200);
					if (dp != null) {
						// Success clears both other buttons of the three-way group so only the
						// written state stays selected.
						ManagerPanel.this.btnNoLights.setSelected(false);
						ManagerPanel.this.btnAlwaysLights.setSelected(false);
						JOptionPane.showMessageDialog(null, "dato aggiornato");
					} else {
						// ERROR
						ManagerPanel.this.btnYesLights.setSelected(false);
						JOptionPane.showMessageDialog(null, "errore: dato non aggiornato");
					}
				} catch (Exception e1) {
					// ERROR
					ManagerPanel.this.btnYesLights.setSelected(false);
					JOptionPane.showMessageDialog(null, "errore: dato non aggiornato");
					e1.printStackTrace();
				}
			}
		});

		this.btnNoLights = new JRadioButton(Loader.messageBundle.getString("tabs.bike.light_no"));
		this.btnNoLights.setBounds(340, 278, 50, 20);
		this.btnNoLights.setFont(new Font("Tahoma", Font.PLAIN, 12));
		this.btnNoLights.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// if not selected, i don't use this command
				if (!ManagerPanel.this.btnNoLights.isSelected()) {
					ManagerPanel.this.btnNoLights.setSelected(true);
					return;
				}

				Serial.sendWriteVarString("lightPresent", "0");
				try {
					DataPacket dp = Serial.getSerialResponse((byte) 2, 200);
					if (dp != null) {
						ManagerPanel.this.btnYesLights.setSelected(false);
						ManagerPanel.this.btnAlwaysLights.setSelected(false);
						JOptionPane.showMessageDialog(null, "dato aggiornato");
					} else {
						// ERROR
						ManagerPanel.this.btnNoLights.setSelected(false);
						JOptionPane.showMessageDialog(null, "errore: dato non aggiornato");
					}
				} catch (Exception e1) {
					// ERROR
					ManagerPanel.this.btnNoLights.setSelected(false);
					JOptionPane.showMessageDialog(null, "errore: dato non aggiornato");
					e1.printStackTrace();
				}
			}
		});

		this.btnAlwaysLights = new JRadioButton(Loader.messageBundle.getString("tabs.bike.light_always"));
		this.btnAlwaysLights.setBounds(390, 278, 80, 20);
		this.btnAlwaysLights.setFont(new Font("Tahoma", Font.PLAIN, 12));
		this.btnAlwaysLights.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// if not selected, i don't use this command
				if (!ManagerPanel.this.btnAlwaysLights.isSelected()) {
					ManagerPanel.this.btnAlwaysLights.setSelected(true);
					return;
				}

				Serial.sendWriteVarString("lightPresent", "2");
				try {
					DataPacket dp = Serial.getSerialResponse((byte) 2, 200);
					if (dp != null) {
						ManagerPanel.this.btnNoLights.setSelected(false);
						ManagerPanel.this.btnYesLights.setSelected(false);
						JOptionPane.showMessageDialog(null, "dato aggiornato");
					} else {
						// ERROR
						ManagerPanel.this.btnAlwaysLights.setSelected(false);
						JOptionPane.showMessageDialog(null, "errore: dato non aggiornato");
					}
				} catch (Exception e1) {
					// ERROR
					ManagerPanel.this.btnAlwaysLights.setSelected(false);
					JOptionPane.showMessageDialog(null, "errore: dato non aggiornato");
					e1.printStackTrace();
				}
			}
		});

		// Range -8..8 starting at 0; each unit is half a percent of the manufacturer
		// circumference, so the ends stand for -4% and +4%.
		this.percRuota = new JSlider(JSlider.HORIZONTAL, -8, 8, 0);
		this.percRuota.setBounds(280, 295, 150, 60);
		this.percRuota.setFont(new Font("Tahoma", Font.PLAIN, 12));
		this.percRuota.setMajorTickSpacing(1);
		this.percRuota.setPaintTicks(true);
		this.percRuota.setPaintLabels(true);

		JLabel lblCirc = new JLabel(Loader.messageBundle.getString("tabs.bike.sett_circonferenza") + ": ");
		lblCirc.setBounds(440, 305, 90, 30);
		this.add(lblCirc);
		this.lblCircValue = new JLabel("...");
		this.lblCircValue.setBounds(535, 305, 40, 30);
		this.add(this.lblCircValue);
		JLabel lblCircUnit = new JLabel("mm");
		lblCircUnit.setBounds(570, 305, 30, 30);
		this.add(lblCircUnit);

		// slider steps are half percent: only even steps get a label
		Hashtable<Integer, JLabel> speedCorrectionLabelTable = new Hashtable<Integer, JLabel>();
		JLabel lblSpeedCorrectionValue;
		lblSpeedCorrectionValue = new JLabel("-4");
		lblSpeedCorrectionValue.setFont(new Font("Tahoma", Font.PLAIN, 11));
		speedCorrectionLabelTable.put(new Integer(-8), lblSpeedCorrectionValue);
		// Each even key k carries the label k/2 (key -6 shows "-3"), while odd keys get empty
		// labels so their ticks stay unnumbered.
		speedCorrectionLabelTable.put(new Integer(-7), new JLabel(""));
		lblSpeedCorrectionValue = new JLabel("-3");
		lblSpeedCorrectionValue.setFont(new Font("Tahoma", Font.PLAIN, 11));
		speedCorrectionLabelTable.put(new Integer(-6), lblSpeedCorrectionValue);
		speedCorrectionLabelTable.put(new Integer(-5), new JLabel(""));
		lblSpeedCorrectionValue = new JLabel("-2");
		lblSpeedCorrectionValue.setFont(new Font("Tahoma", Font.PLAIN, 11));
		speedCorrectionLabelTable.put(new Integer(-4), lblSpeedCorrectionValue);
		speedCorrectionLabelTable.put(new Integer(-3), new JLabel(""));
		lblSpeedCorrectionValue = new JLabel("-1");
		lblSpeedCorrectionValue.setFont(new Font("Tahoma", Font.PLAIN, 11));
		speedCorrectionLabelTable.put(new Integer(-2), lblSpeedCorrectionValue);
		speedCorrectionLabelTable.put(new Integer(-1), new JLabel(""));
		lblSpeedCorrectionValue = new JLabel("0");
		lblSpeedCorrectionValue.setFont(new Font("Tahoma", Font.PLAIN, 11));
		speedCorrectionLabelTable.put(new Integer(0), lblSpeedCorrectionValue);
		speedCorrectionLabelTable.put(new Integer(1), new JLabel(""));
		lblSpeedCorrectionValue = new JLabel("1");
		lblSpeedCorrectionValue.setFont(new Font("Tahoma", Font.PLAIN, 11));
		speedCorrectionLabelTable.put(new Integer(2), lblSpeedCorrectionValue);
		speedCorrectionLabelTable.put(new Integer(3), new JLabel(""));
		lblSpeedCorrectionValue = new JLabel("2");
		lblSpeedCorrectionValue.setFont(new Font("Tahoma", Font.PLAIN, 11));
		speedCorrectionLabelTable.put(new Integer(4), lblSpeedCorrectionValue);
		speedCorrectionLabelTable.put(new Integer(5), new JLabel(""));
		lblSpeedCorrectionValue = new JLabel("3");
		lblSpeedCorrectionValue.setFont(new Font("Tahoma", Font.PLAIN, 11));
		speedCorrectionLabelTable.put(new Integer(6), lblSpeedCorrectionValue);
		speedCorrectionLabelTable.put(new Integer(7), new JLabel(""));
		lblSpeedCorrectionValue = new JLabel("4");
		lblSpeedCorrectionValue.setFont(new Font("Tahoma", Font.PLAIN, 11));
		speedCorrectionLabelTable.put(new Integer(8), lblSpeedCorrectionValue);

		this.percRuota.setLabelTable(speedCorrectionLabelTable);

		this.txtTimeShutdown = new JTextField();
		this.txtTimeShutdown.setVisible(true);
		this.txtTimeShutdown.setBounds(279, 390, 150, 15);
		this.txtTimeShutdown.setFont(new Font("Tahoma", Font.PLAIN, 12));
		this.txtTimeShutdown.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Enter sends the field text unchanged, so whatever was typed, empty or
				// non-numeric included, goes to the device; the field keeps the typed text whether
				// or not the write succeeds.
				Serial.sendWriteVarString("batteryTimeout[min]", ManagerPanel.this.txtTimeShutdown.getText());
				try {
					DataPacket dp = Serial.getSerialResponse((byte) 2, 200);
					if (dp != null) {
						JOptionPane.showMessageDialog(null, "dato aggiornato");
					} else {
						JOptionPane.showMessageDialog(null, "errore: dato non aggiornato");
					}
				} catch (Exception e1) {
					JOptionPane.showMessageDialog(null, "errore: dato non aggiornato");
					e1.printStackTrace();
				}
			}
		});

		this.txtTimeCutOff = new JTextField();
		this.txtTimeCutOff.setBounds(279, 353, 150, 15);
		this.txtTimeCutOff.setFont(new Font("Tahoma", Font.PLAIN, 12));
		this.txtTimeCutOff.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Same flow as the shutdown field but writing PAR_ExtCutTime; showData later
				// refills this field from the same variable, truncated to an integer.
				Serial.sendWriteVarString("PAR_ExtCutTime", ManagerPanel.this.txtTimeCutOff.getText());
				try {
					DataPacket dp = Serial.getSerialResponse((byte) 2, 200);
					if (dp != null) {
						JOptionPane.showMessageDialog(null, "dato aggiornato");
					} else {
						JOptionPane.showMessageDialog(null, "errore: dato non aggiornato");
					}
				} catch (Exception e1) {
					JOptionPane.showMessageDialog(null, "errore: dato non aggiornato");
					e1.printStackTrace();
				}
			}
		});

		JLabel lblCorrectionSpeedHeader = new JLabel(Loader.messageBundle.getString("tabs.bike.sett_correz_vel"));
		lblCorrectionSpeedHeader.setBounds(21, 315, this.getWidth() - 22, 20);
		lblCorrectionSpeedHeader.setFont(new Font("Tahoma", Font.PLAIN, 12));
		this.add(lblCorrectionSpeedHeader);
		JLabel lblTimeCutOffHeader = new JLabel(Loader.messageBundle.getString("tabs.bike.brk_time"));
		lblTimeCutOffHeader.setBounds(21, 353, 300, 20);
		lblTimeCutOffHeader.setFont(new Font("Tahoma", Font.PLAIN, 12));

		JLabel lblShutdownHeader = new JLabel(Loader.messageBundle.getString("tabs.bike.sett_tempo_off"));
		lblShutdownHeader.setBounds(21, 390, 300, 20);
		lblShutdownHeader.setFont(new Font("Tahoma", Font.PLAIN, 12));

		// box allarmi
		JPanel rect5 = new JPanel();
		rect5.setBounds(11, 421, 600, 37);
		rect5.setBorder(BorderFactory.createLineBorder(Color.decode("#CDCDCD")));

		JButton btnAlarms = new JButton(Loader.messageBundle.getString("tabs.bike.allarmi"));
		btnAlarms.setFont(new Font("Tahoma", Font.PLAIN, 12));
		btnAlarms.setBounds(31, 429, 100, 20);
		btnAlarms.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only fires a change of the "PANEL" property from PANEL_MANAGER to PANEL_ALARMS;
				// whichever listener is registered for that property performs the switch.
				ManagerPanel.this.firePropertyChange("PANEL", "PANEL_MANAGER", "PANEL_ALARMS");
			}
		});

		JButton btnPrintReport = new JButton(Loader.messageBundle.getString("tabs.bike.stampa"));
		btnPrintReport.setBounds(216, 429, 200, 20);
		btnPrintReport.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The report is built on a new thread so the click handler returns at once and the
				// waiting window can appear while create() runs.
				new Thread(new Runnable() {
					@Override
					public void run() {
						JFrame windowWaiting;

						windowWaiting = new JFrame("Creazione report...");
						// Places the 300x200 waiting window 10 pixels to the right of the main
						// form, aligned with its top edge.
						windowWaiting.setBounds(Loader.getMainForm().getX() + Loader.getMainForm().getWidth() + 10, Loader.getMainForm().getY(), 300, 200);

						JLabel loading = new JLabel();

						// The animation is loaded from the classpath, so /img/loading.gif must be
						// packaged with the application.
						ImageIcon icon = new ImageIcon(this.getClass().getResource("/img/loading.gif"));

						Image img = icon.getImage();
						Image newImg = img.getScaledInstance(300, 150, Image.SCALE_FAST);
						loading.setIcon(new ImageIcon(newImg));

						windowWaiting.getContentPane().add(loading);
						windowWaiting.setVisible(true);

						boolean isSuccess = false;
						try {
							Path output = new WordReportCreator().create();
							// isSuccess is set before the file is opened, so if Desktop.browse
							// throws, the catch resets it and the error dialog appears even though
							// the report was written.
							isSuccess = true;

							Desktop.getDesktop().browse(output.toUri());

						} catch (Exception e1) {
							isSuccess = false;
							e1.printStackTrace();

						} finally {
							// The finally block closes the waiting window on every path, before
							// any error dialog is shown.
							windowWaiting.dispose();
						}

						if (!isSuccess) {
							JOptionPane.showMessageDialog(null, "non è stato possibile creare il report");
						}
					}
				}).start();

			}
		});

		JButton btnBack = new JButton(Loader.messageBundle.getString("tabs.bike.indietro"));
		btnBack.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Closes the port and waits one second before the updater launcher starts; errors
				// are only printed, so the hand-over continues either way.
				try {
					// chiudo porta seriale
					Serial.closeConnection();
					Thread.sleep(1000);
				} catch (SerialPortException | InterruptedException ex) {
					ex.printStackTrace();
				}

				MainForm main = Loader.getMainForm();
				// The main form stays hidden while launch() runs and is shown again once it
				// returns or throws.
				main.setVisible(false);

				PoliniUpdaterLauncher launcher = new PoliniUpdaterLauncher();
				launcher.setOnBtnBack(() -> {
					// alla chiusura di polini fa riprovare la connessione seriale
					ManagerPanel.this.firePropertyChange("PANEL", "PANEL_MANAGER", "PANEL_CONNECT");
					return null;
				});
				try {
					launcher.launch();
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				main.setVisible(true);
				// showData reopens the port closed above, because it opens the connection whenever
				// Serial.isOpened() is false.
				ManagerPanel.this.showData();
			}
		});
		btnBack.setFont(new Font("Tahoma", Font.PLAIN, 12));
		btnBack.setBounds(491, 429, 100, 20);

		// add
		this.add(rect1);
		this.add(btnPrintReport);
		this.add(btnBack);
		this.add(btnAlarms);
		this.add(this.percRuota);
		this.add(this.btn6VLights);
		this.add(this.btn12VLights);
		this.add(this.btnYesLights);
		this.add(this.btnNoLights);
		this.add(this.btnAlwaysLights);
		this.add(lblTimeCutOffHeader);
		this.add(lblShutdownHeader);
		this.add(this.txtTimeShutdown);
		this.add(this.txtTimeCutOff);
		this.add(lblLightsHeader);
		this.add(lblBleAppBattery);
		this.add(this.lblVoltageBattery);
		this.add(lblBleAppDisplay);
		this.add(lblBleCoreDisplay);
		this.add(lblSerialDisplay);
		this.add(this.lblSerialBattery);
		this.add(this.lblTypeBattery);
		this.add(this.lblFirmwareDisplay);
		this.add(this.lblTypeDisplay);
		this.add(this.lblBleAppMotor);
		this.add(this.lblBleCoreMotor);
		this.add(this.lblSerialMotor);
		this.add(this.lblFirmwareMotor);
		this.add(this.lblTypeMotor);
		this.add(lblBatteryItemHeader);
		this.add(lblDisplayItemHeader);
		this.add(lblMotorItemHeader);
		this.add(lblBleAppItemHeader);
		this.add(lblBleCoreItemHeader);
		this.add(lblSerialItemHeader);
		this.add(lblFirmwareItemHeader);
		this.add(lblTypeItemHeader);
		this.add(this.lblKmTot);
		this.add(this.lblVelocityMax);
		this.add(this.lblNrTelaio);
		this.add(lblNrTelaioHeader);
		this.add(lblVelocityMaxHeader);
		this.add(lblKmTotHeader);
		this.add(lblTypeHeader);
		this.add(this.lblType);
		this.add(lblSettaggi);
		this.add(lblComponenti);
		this.add(rect5);
		this.add(rect4);
		this.add(rect3);
		this.add(rect2);
	}

	/**
	 * Resets visible values to "-" or empty and clears every light button; the hidden labels,
	 * lblCircValue and both circumference fields keep their values. The slider listener is
	 * detached around setValue(0) so the reset does not write a circumference to the device.
	 */
	@Override
	public void clearData() {

		this.lblType.setText("-");
		this.lblNrTelaio.setText("-");
		this.lblVelocityMax.setText("-");
		this.lblKmTot.setText("-");

		this.lblTypeMotor.setText("-");
		this.lblFirmwareMotor.setText("-");
		this.lblSerialMotor.setText("-");
		this.lblBleCoreMotor.setText("-");
		this.lblBleAppMotor.setText("-");

		this.lblTypeDisplay.setText("-");
		this.lblFirmwareDisplay.setText("-");

		this.lblTypeBattery.setText("-");
		this.lblVoltageBattery.setText("-");
		this.lblSerialBattery.setText("-");

		this.btn6VLights.setSelected(false);
		this.btn12VLights.setSelected(false);
		this.btnYesLights.setSelected(false);
		this.btnNoLights.setSelected(false);
		this.btnAlwaysLights.setSelected(false);

		this.txtTimeCutOff.setText("");
		this.txtTimeShutdown.setText("");

		this.percRuota.removeChangeListener(this.percRuotaListener);
		this.percRuota.setValue(0);
		this.percRuota.addChangeListener(this.percRuotaListener);
	}

	/**
	 * Reads every needed variable in a fixed order over the serial link and updates the labels and
	 * controls; a failed read yields "" and the matching value falls back to a placeholder, a
	 * default or its previous text. A non-numeric reply to an integer variable makes
	 * Integer.parseInt throw NumberFormatException out of this method. All requests run on the
	 * caller's thread one after another, so the call takes as long as all those round trips.
	 */
	@Override
	public void showData() {
		boolean ON_BIOS = false;
		boolean firmwareDetected = false;

		String fwVer = "";
		int DISPLAY_TYPE = 0;
		String displayFw = "";
		String tmp = "";
		String bleCoreFw = "";
		String bleApp = "";
		String lastVerBleApp = "";
		String lastVerBleCore = "";
		String motorFw = "";
		String lastDisplayVersion = "";
		String lastMotorFwVersion = "";
		int FW_VER_BOARD = 0;
		int bikeType = -1;
		int maxSpeed = 0;
		float kmTot = -1;
		String serialMotor = "";
		int DISPLAY_FAMILY = 0;
		String batteryMfrName = "";
		int poliniBattery = -1;
		int batteryDesignCapacity = -1;
		int batteryMillisVoltage = -1;
		String lightsVoltage = "";
		String lightsPresentState = "";
		int cutOffTimeMillis = 0;
		int shutdownTimeMin = 0;

		// Zeroed first so a failed read in this call cannot leave an older circumference to drive
		// the slider position or the slider listener.
		circumferenceMm = 0;
		circumferenceCostrMm = 0;

		// open connection
		try {
			if (!Serial.isOpened()) {
				// A failed open is only printed; the reads below still run and rely on
				// getSerialVariableValue returning "" when a request cannot be completed.
				Serial.openConnection(MainForm.SERIAL_PORT_NAME, SerialPort.BAUDRATE_115200);
			}
		} catch (SerialPortException e2) {
			e2.printStackTrace();
		}

		// read bios
		fwVer = getSerialVariableValue("FWVer");
		// Upper-cased once here so the prefix and "BIOS" checks below match regardless of the case
		// the device uses.
		fwVer = fwVer.toUpperCase();

		// get type motor
		tmp = getSerialVariableValue("motorType");
		if (!tmp.equals("")) {
			Integer.parseInt(tmp);
		}

		// get type display
		tmp = getSerialVariableValue("PoliniDisplay");
		if (!tmp.equals("")) {
			DISPLAY_TYPE = Integer.parseInt(tmp);
		}
		// A negative display type is clamped to 0, which falls into the default branches of the
		// display-type checks below.
		if (DISPLAY_TYPE < 0) {
			DISPLAY_TYPE = 0;
		}

		firmwareDetected = !fwVer.equals("");
		if (firmwareDetected) {
			ON_BIOS = (fwVer.toUpperCase().contains("BIOS"));
		}

		// get display firmware
		displayFw = getSerialVariableValue("displayFw");

		// get app ble and core ble
		tmp = getSerialVariableValue("btVersion");
		if (tmp.equals("")) {
			bleCoreFw = "1.00.00.00";
		} else {
			bleCoreFw = tmp;
		}

		// check if BLE core version is correct
		int currVerBleCore = Utils.cleanVersion(bleCoreFw);
		if (currVerBleCore < 0) {
			bleCoreFw = "1.00.00.00";
		}

		tmp = getSerialVariableValue("btFwVer");
		if (tmp.equals("")) {
			// The "1.00.00" default for the BLE app doubles as a marker below: it selects the
			// older max-speed variable and hides both BLE versions in the motor row.
			bleApp = "1.00.00";
		} else {
			bleApp = tmp;
		}

		// check if BLE app version is correct
		int currVerBleApp = Utils.cleanVersion(bleApp);
		if (currVerBleApp < 0) {
			bleApp = "1.00.00";
		}

		// get bike type
		tmp = getSerialVariableValue("bikeType");
		if (!tmp.equals("")) {
			bikeType = Integer.parseInt(tmp); // 0: strada, 1: gravel, 2: mtb front, 3: città, 4: mtb full, 5: cargo
		}
		// Any code outside 0..5, including the -1 kept when the read fails, shows "-".
		switch (bikeType) {
			case 0:
				this.lblType.setText("Road");
				break;
			case 1:
				this.lblType.setText("Gravel");
				break;
			case 2:
				this.lblType.setText("Mtb front");
				break;
			case 3:
				this.lblType.setText("City");
				break;
			case 4:
				this.lblType.setText("Mtb full");
				break;
			case 5:
				this.lblType.setText("Cargo");
				break;
			default:
				this.lblType.setText("-");
		}

		// address motor
		serialMotor = getSerialVariableValue("motorSerialNumber");
		// parse telaio
		String nrTelaio = null;
		if (!serialMotor.equals("")) {
			// The frame number is looked up through Rest using the motor serial, and only when a
			// serial was read.
			nrTelaio = Rest.restGetNumberTelaio(serialMotor);
		}
		if (nrTelaio != null && !nrTelaio.equals("")) {
			this.lblNrTelaio.setText(nrTelaio);
		}

		// get max speed
		if (bleApp.equals("1.00.00")) { // old
			tmp = getSerialVariableValue("speedLimiter");
			if (!tmp.equals("")) {
				// Speeds are parsed as doubles and truncated, so "25.8" gives 25 and the label
				// "25Km/h"; zero or a negative value shows "-".
				maxSpeed = (int) Double.parseDouble(tmp);
			}
		} else if (!bleApp.equals("1.00.00")) { // new
			tmp = getSerialVariableValue("PAR_vVehicleTgt");
			if (!tmp.equals("")) {
				maxSpeed = (int) Double.parseDouble(tmp);
			}
		}
		if (maxSpeed <= 0) {
			this.lblVelocityMax.setText("-");
		} else {
			this.lblVelocityMax.setText(maxSpeed + "Km/h");
		}

		// get km totali
		tmp = getSerialVariableValue("odometer[m]");
		if (!tmp.equals("")) {
			// The odometer reply is in metres: "12500" becomes 12.5 and is shown as "12.50", with
			// any locale comma turned into a dot; a failed read keeps -1 and shows "-".
			kmTot = Float.parseFloat(tmp) / 1_000; // metri > km
		}
		if (kmTot < 0) {
			this.lblKmTot.setText("-");
		} else {
			this.lblKmTot.setText(String.format("%.2f", kmTot).replace(",", "."));
		}

		// get motor serial
		if (serialMotor.length() < 9) {
			this.lblSerialMotor.setText("-");
		} else {
			// Only the first 9 characters of the motor serial are shown; a shorter or empty serial
			// shows "-".
			this.lblSerialMotor.setText(serialMotor.substring(0, 9));
		}

		// bios ver
		if (fwVer.equals("")) {
			this.lblFirmwareMotor.setText("-");
		} else {
			this.lblFirmwareMotor.setText(fwVer.replace("EP3-", ""));
		}

		// ble versions
		if (bleApp.equals("1.00.00")) {
			this.lblBleCoreMotor.setText("-");
			this.lblBleAppMotor.setText("-");
		} else {
			this.lblBleCoreMotor.setText(bleCoreFw);
			this.lblBleAppMotor.setText(bleApp);
		}

		// read display family
		tmp = getSerialVariableValue("displayFamily");
		if (!tmp.equals("")) {
			DISPLAY_FAMILY = Integer.parseInt(tmp);
		}

		// Display types 1 and 2 are named by family (1, then 2 or 3, then 4, anything else "-");
		// every other type, including 0 after a failed read, gets the fixed text of the default
		// branch.
		switch (DISPLAY_TYPE) {
			case 1:
			case 2:
				if (DISPLAY_FAMILY == 1) {
					this.lblTypeDisplay.setText("TFT V1");
				} else if ((DISPLAY_FAMILY == 2) || (DISPLAY_FAMILY == 3)) {
					this.lblTypeDisplay.setText("TFT V2");
				} else if (DISPLAY_FAMILY == 4) {
					this.lblTypeDisplay.setText("INTEGRATED");
				} else {
					this.lblTypeDisplay.setText("-");
				}
				break;
			default:
				this.lblTypeDisplay.setText("B/N");
				break;
		}

		// get display firmware version
		if (displayFw.equals("")) {
			this.lblFirmwareDisplay.setText("-");
		} else {
			this.lblFirmwareDisplay.setText(displayFw);
		}

		// read battery info
		batteryMfrName = getSerialVariableValue("battery_mfr_name_0");
		tmp = getSerialVariableValue("PoliniBattery");
		if (!tmp.equals("")) {
			poliniBattery = Integer.parseInt(tmp);
		}
		tmp = getSerialVariableValue("desing_capacity_0_[mAh]");
		if (!tmp.equals("")) {
			batteryDesignCapacity = Integer.parseInt(tmp);
		}
		// The battery model text depends on the manufacturer name, the battery type flag and, for
		// flag 3, a design-capacity range; for example the first name with flag 3 and 14000 mAh
		// falls in 13500..14500. No match leaves lblTypeBattery unchanged, and a failed capacity
		// read keeps -1, which matches no range.
		if (batteryMfrName.equals("GREENWAY")) {
			if (poliniBattery == 1) {
				this.lblTypeBattery.setText("PO500 36V");
			} else if (poliniBattery == 3) {
				if (batteryDesignCapacity >= 13_500 && batteryDesignCapacity <= 14_500) {
					this.lblTypeBattery.setText("PO500 EVO 36V");
				} else if (batteryDesignCapacity >= 23_000 && batteryDesignCapacity <= 25_000) {
					this.lblTypeBattery.setText("PO880 EVO 36V");
				}
			}
		} else if (batteryMfrName.equals("PP")) {
			if (poliniBattery == 1) {
				this.lblTypeBattery.setText("PP720 36V");
			} else if (poliniBattery == 3) {
				if (batteryDesignCapacity >= 19_000 && batteryDesignCapacity <= 20_500) {
					this.lblTypeBattery.setText("PP720 EVO 36V");
				} else if (batteryDesignCapacity >= 16_000 && batteryDesignCapacity <= 18_000) {
					this.lblTypeBattery.setText("PP630 EVO 36V");
				} else if (batteryDesignCapacity >= 22_000 && batteryDesignCapacity <= 23_500) {
					this.lblTypeBattery.setText("OL830 EVO 36V");
				}
			}
		}

		tmp = getSerialVariableValue("V_pwr");
		if (!tmp.equals("")) {
			batteryMillisVoltage = Integer.parseInt(tmp);
			// V_pwr is in millivolts: "36500" becomes 36.5 and is shown as "(36,5V)" with the dot
			// swapped for a comma; a failed read leaves the label unchanged.
			this.lblVoltageBattery.setText(String.format("(%.1fV)", batteryMillisVoltage / 1_000F).replace(".", ","));
		}

		// get motor type
		if (serialMotor.startsWith("955")) {
			this.lblTypeMotor.setText("EP3 36V");
		} else if (serialMotor.startsWith("956")) {
			this.lblTypeMotor.setText("MX 36V");
		} else if (serialMotor.startsWith("957")) {
			this.lblTypeMotor.setText("EP3+ 36V");
		} else if (serialMotor.startsWith("958")) {
			this.lblTypeMotor.setText("MX+ 36V");
		} else if (serialMotor.startsWith("960")) {
			this.lblTypeMotor.setText("EP3 EVO 36V");
		} else if (serialMotor.startsWith("961")) {
			this.lblTypeMotor.setText("MX EVO 36V");
		} else if (serialMotor.startsWith("962")) {
			this.lblTypeMotor.setText("GP EVO 36V");
		}

		// battery serial from db
		this.lblSerialBattery.setText(Loader.initialDBValues.getSerialBat1());

		// lights voltage
		lightsVoltage = getSerialVariableValue("light_6_12");
		// Only the matching button is selected here and none is cleared, so a stale selection
		// survives unless clearData ran before; any other reply, "" included, selects nothing.
		switch (lightsVoltage) {
			case "0":
				this.btn6VLights.setSelected(true);
				break;
			case "1":
				this.btn12VLights.setSelected(true);
				break;
		}

		// lights type
		lightsPresentState = getSerialVariableValue("lightPresent");
		// Same rule as the voltage pair: a reply outside 0..2 selects nothing and clears nothing.
		switch (lightsPresentState) {
			case "0":
				this.btnNoLights.setSelected(true);
				break;
			case "1":
				this.btnYesLights.setSelected(true);
				break;
			case "2":
				this.btnAlwaysLights.setSelected(true);
				break;
		}

		// get wheel circumference
		tmp = getSerialVariableValue("circonferenza[mm]");
		if (!tmp.equals("")) {
			// Circumference replies are parsed as floats and truncated to whole millimetres, so
			// "2233.7" gives 2233.
			circumferenceMm = (int) Float.parseFloat(tmp);
		}

		// get time cut off
		tmp = getSerialVariableValue("PAR_ExtCutTime");
		if (!tmp.equals("")) {
			// The cut-off time is shown as a truncated integer; an empty reply leaves the field's
			// previous text.
			cutOffTimeMillis = (int) Float.parseFloat(tmp);
			this.txtTimeCutOff.setText(Integer.toString(cutOffTimeMillis));
		}

		// get time shutdown
		tmp = getSerialVariableValue("batteryTimeout[min]");
		if (!tmp.equals("")) {
			shutdownTimeMin = (int) Float.parseFloat(tmp); // timeout è in minuti
			this.txtTimeShutdown.setText(Integer.toString(shutdownTimeMin));
		}

		// get original wheel circumference
		tmp = getSerialVariableValue("circCostruttore[mm]");
		if (!tmp.equals("")) {
			circumferenceCostrMm = (int) Float.parseFloat(tmp);
		}

		// set % slider
		this.percRuota.removeChangeListener(this.percRuotaListener);
		if (circumferenceCostrMm > 0 && circumferenceMm > 0) {
			// Reuses tmp, which still holds the raw "circCostruttore[mm]" string, so the ratio
			// uses the unrounded manufacturer value. Reading another variable between that read
			// and here would silently change the slider position.
			float cc = Float.parseFloat(tmp);
			float c = circumferenceMm;
			// Worked example: a current 2233 mm and a manufacturer 2200 mm give 2233/2200 = 1.015;
			// minus 1 and times 100 gives 1.5%, and doubling and rounding gives slider position 3.
			// JSlider's default model clamps results outside -8..8, so a wheel 6% larger shows at
			// 8.
			float perc = c / cc;
			perc = (float) (perc - 1.0);
			perc = perc * 100;
			perc = Math.round(perc * 2f);
			int p = (int) perc;
			this.percRuota.setValue(p);

			this.lblCircValue.setText(Integer.toString(circumferenceMm));
		}
		this.percRuota.addChangeListener(this.percRuotaListener);

		// ble core version, latest
		lastVerBleCore = this.getBleCoreVersion();

		// ble app version, latest
		lastVerBleApp = this.getBleAppVersion();

		// MOTOR DETECTION
		if ((fwVer.toUpperCase().startsWith("EP3") || fwVer.toUpperCase().startsWith("RM"))) {
			String fwt = null;
			// Takes everything after the first "-", so "X-1.2" gives "1.2"; a string without "-"
			// is kept whole because indexOf returns -1 and the substring starts at 0.
			fwt = fwVer.substring(fwVer.indexOf("-") + 1);
			FW_VER_BOARD = Utils.cleanVersion(fwt);
			motorFw = fwt;

			String boardType = "";
			// A cleaned board version of 46500 or more adds a board folder prefix, so display type
			// 1 resolves to /bin/<folder>/MRC2_1/config.properties.
			if (FW_VER_BOARD >= 46500) {
				boardType = "MRC2_";
			}
			String url = "/bin/" + Loader.folder + "/" + boardType + DISPLAY_TYPE + "/config.properties";
			lastMotorFwVersion = Utils.getMotorVersion(url, false);

		}

		// DISPLAY VERSION
		String displayFilename = "display.txt";
		// Family 2 or higher selects displayV<family>.txt, so family 4 gives displayV4.txt;
		// display type 2 then overrides this with displayV3.txt whatever the family.
		if (DISPLAY_FAMILY >= 2) {
			displayFilename = "displayV" + DISPLAY_FAMILY + ".txt";
		}
		if (DISPLAY_TYPE == 2) {
			displayFilename = "displayV3.txt";
		}
		lastDisplayVersion = getDisplayVersion(displayFilename);

		// Each flag is true when the device version, reduced to an int by Utils.cleanVersion, is
		// at least the latest bundled one; the labels store "SI" or "NO".
		boolean isMotorUpdated = Utils.cleanVersion(motorFw) >= Utils.cleanVersion(lastMotorFwVersion);
		boolean isDisplayUpdated = Utils.cleanVersion(displayFw) >= Utils.cleanVersion(lastDisplayVersion);
		boolean isBleCoreUpdated = Utils.cleanVersion(bleCoreFw) >= Utils.cleanVersion(lastVerBleCore);
		boolean isBleAppUpdated = Utils.cleanVersion(bleApp) >= Utils.cleanVersion(lastVerBleApp);
		this.lblIsUpdatedMotor.setText(isMotorUpdated ? "SI" : "NO");
		this.lblIsUpdatedDisplay.setText(isDisplayUpdated ? "SI" : "NO");
		this.lblIsUpdatedBleCore.setText(isBleCoreUpdated ? "SI" : "NO");
		this.lblIsUpdatedBleApp.setText(isBleAppUpdated ? "SI" : "NO");

		// da non visibili
		tmp = getSerialVariableValue("batterySOC");
		if (!tmp.equals("")) {
			this.lblBatteryChargeState.setText(tmp);
		} else {
			this.lblBatteryChargeState.setText("");
		}

		tmp = getSerialVariableValue("batteryCycleCount");
		if (!tmp.equals("")) {
			this.lblBatteryCicles.setText(tmp);
		} else {
			this.lblBatteryCicles.setText("");
		}

		// PAR_ExtCutTime is read a second time here, so lblGearSensor holds the raw text of the
		// same variable that txtTimeCutOff shows truncated.
		tmp = getSerialVariableValue("PAR_ExtCutTime");
		if (!tmp.equals("")) {
			this.lblGearSensor.setText(tmp);
		} else {
			this.lblGearSensor.setText("");
		}

		tmp = getSerialVariableValue("odo_pas_0[m]");
		if (!tmp.equals("")) {
			this.lblKmPart0.setText(tmp);
		} else {
			this.lblKmPart0.setText("");
		}

		tmp = getSerialVariableValue("odo_pas_1[m]");
		if (!tmp.equals("")) {
			this.lblKmPart1.setText(tmp);
		} else {
			this.lblKmPart1.setText("");
		}

		tmp = getSerialVariableValue("odo_pas_2[m]");
		if (!tmp.equals("")) {
			this.lblKmPart2.setText(tmp);
		} else {
			this.lblKmPart2.setText("");
		}

		tmp = getSerialVariableValue("odo_pas_3[m]");
		if (!tmp.equals("")) {
			this.lblKmPart3.setText(tmp);
		} else {
			this.lblKmPart3.setText("");
		}

		tmp = getSerialVariableValue("odo_pas_4[m]");
		if (!tmp.equals("")) {
			this.lblKmPart4.setText(tmp);
		} else {
			this.lblKmPart4.setText("");
		}

		tmp = getSerialVariableValue("odo_pas_5[m]");
		if (!tmp.equals("")) {
			this.lblKmPart5.setText(tmp);
		} else {
			this.lblKmPart5.setText("");
		}

		if (ON_BIOS) {
			return;
		}
	}

	/**
	 * Writes a new circumference when the user releases the slider, scaling the manufacturer
	 * circumference by the slider's half-percent steps. For example, 2200 mm at position -4 gives
	 * -2%, a coefficient of 0.98 and a written value of "2156". Events while enableChange is false
	 * or while the knob is still being dragged do nothing.
	 */
	private class SliderListener implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent e) {
			if (!enableChange) {
				return;
			}

			if (!percRuota.getValueIsAdjusting()) {
				// each slider step is half a percent
				float value = (float) percRuota.getValue() / 2;
				float coeff = 1f + (value / 100);

				float circCostr = ManagerPanel.this.circumferenceCostrMm;
				// When circumferenceCostrMm is 0 (not read yet, or clearData ran without
				// showData), nothing is written and the write is reported as failed.
				if (circCostr <= 0) {
					JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.message.write_ko"), Loader.messageBundle.getString("loader.message.error"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				float circ = circCostr * coeff;

				// The circumference is sent as a truncated integer string, and the device must
				// answer before anything on the panel changes.
				Serial.sendWriteVarString("circonferenza[mm]", Integer.toString((int) circ));
				try {
					DataPacket dp = Serial.getSerialResponse((byte) 2, 200);
					if (dp != null) {
						JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.message.write_ok"), Loader.messageBundle.getString("loader.message.info"), JOptionPane.INFORMATION_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.message.write_ko"), Loader.messageBundle.getString("loader.message.error"), JOptionPane.ERROR_MESSAGE);
						return;
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.message.write_ko"), Loader.messageBundle.getString("loader.message.error"), JOptionPane.ERROR_MESSAGE);
					return;
				}

				// Reached only when the device acknowledged the write: the value shown afterwards is
				// the requested circumference.
				ManagerPanel.this.circumferenceMm = (int) circ;
				ManagerPanel.this.lblCircValue.setText(Integer.toString(ManagerPanel.this.circumferenceMm));
			}
		}
	}

	/**
	 * Reads the whole bundled BLE core version file into memory and decodes it with the platform
	 * default charset; any exception, a missing resource included, returns null. Unlike
	 * getDisplayVersion, line breaks are kept.
	 */
	private String getBleCoreVersion() {
		String version = null;
		try {
			InputStream is = Utils.getInputStreamContent("/bin/" + Loader.folder + "/Ble/bleCore.txt", false);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int nRead;
			byte[] data = new byte[1024];
			while ((nRead = is.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}
			buffer.flush();
			version = new String(buffer.toByteArray());
		} catch (Exception e) {

		}
		return version;
	}

	/**
	 * Same as getBleCoreVersion but for the BLE app version file ble.txt; it returns null on any
	 * failure.
	 */
	private String getBleAppVersion() {
		String version = null;
		try {
			InputStream is = Utils.getInputStreamContent("/bin/" + Loader.folder + "/Ble/ble.txt", false);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int nRead;
			byte[] data = new byte[1024];
			while ((nRead = is.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}
			buffer.flush();
			version = new String(buffer.toByteArray());
		} catch (Exception e) {

		}
		return version;
	}

	/**
	 * Reads the named file from the DisplayCD folder of the bundled binaries and strips every CRLF
	 * pair, so "1.2.3\r\n" yields "1.2.3"; a lone LF is kept, and any failure returns null.
	 */
	private String getDisplayVersion(String filename) {
		String version = null;
		try {
			InputStream is = Utils.getInputStreamContent("/bin/" + Loader.folder + "/DisplayCD/" + filename, false);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int nRead;
			byte[] data = new byte[1024];
			while ((nRead = is.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}
			buffer.flush();
			version = new String(buffer.toByteArray());
			version = version.replace("\r\n", "");
		} catch (Exception e) {

		}
		return version;
	}

	/**
	 * Sends a read request for one variable and returns its value as text, or "" when the request
	 * cannot be sent, waiting for the reply throws, or no packet arrives; every caller treats ""
	 * as "not available". Serial.rxIn and Serial.rxOut are zeroed before each request.
	 */
	private String getSerialVariableValue(String variableName) {
		Serial.rxIn = 0;
		Serial.rxOut = 0;

		if (!Serial.sendReadVarString(variableName)) {
			return "";
		}

		DataPacket sp = null;
		try {
			sp = Serial.getSerialResponse((byte) 22, 200);
		} catch (Exception e) {
			return "";
		}
		if (sp == null) {
			return "";
		}

		// Decoded with the default charset; every occurrence of the variable name is removed and
		// the rest trimmed, so a reply "bikeType 2" gives "2".
		String tmp = new String(sp.data);
		tmp = tmp.replace(variableName, "").trim();

		return tmp;
	}

	private String getMacAddress() {
		String macAddress = null;

		try {
			DatagramSocket socket = new DatagramSocket();
			socket.connect(InetAddress.getByName("8.8.8.8"), 10002);
			String ip = socket.getLocalAddress().getHostAddress();
			socket.close();
			InetAddress address = InetAddress.getByName(ip);
			NetworkInterface ni = NetworkInterface.getByInetAddress(address);
			if (ni != null) {
				byte[] mac = ni.getHardwareAddress();
				if (mac != null) {
					macAddress = "";
					for (int i = 0; i < mac.length; i++) {
						macAddress = String.format("%s%02X%s", macAddress, mac[i], (i < mac.length - 1) ? "-" : "");
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println(macAddress);

		return macAddress;
	}

	/*
	 * GETTERS
	 */
	public String getTypeBike() {
		// Each getter returns what the panel currently shows, such as "-" after clearData or a
		// failed read, and never queries the device; the values reflect the last showData,
		// clearData or acknowledged write.
		return this.lblType.getText();
	}

	public String getNrTelaio() {
		return this.lblNrTelaio.getText();
	}

	public String getVelocityMax() {
		return this.lblVelocityMax.getText();
	}

	public String getKmTot() {
		return this.lblKmTot.getText();
	}

	public String getTypeMotor() {
		return this.lblTypeMotor.getText();
	}

	public String getFirmwareMotor() {
		return this.lblFirmwareMotor.getText();
	}

	public String getSerialMotor() {
		return this.lblSerialMotor.getText();
	}

	public String getBleCoreMotor() {
		return this.lblBleCoreMotor.getText();
	}

	public String getBleAppMotor() {
		return this.lblBleAppMotor.getText();
	}

	public String getTypeDisplay() {
		return this.lblTypeDisplay.getText();
	}

	public String getFirmwareDisplay() {
		return this.lblFirmwareDisplay.getText();
	}

	public String getTypeBattery() {
		return this.lblTypeBattery.getText();
	}

	public String getVoltageBattery() {
		return this.lblVoltageBattery.getText();
	}

	public String getSerialBattery() {
		return this.lblSerialBattery.getText();
	}

	public String getWheelCircumference() {
		// Returns "..." until showData has read both circumferences.
		return this.lblCircValue.getText();
	}

	public String getVoltageLights() {
		// Returns "" when neither voltage button is selected, as after clearData or a failed
		// write.
		if (this.btn6VLights.isSelected()) {
			return "6V";
		}
		if (this.btn12VLights.isSelected()) {
			return "12V";
		}

		return "";
	}

	public String getStateLights() {
		// Returns fixed English words whatever the localized button texts are, and "" when none of
		// the three is selected.
		if (this.btnYesLights.isSelected()) {
			return "Yes";
		}
		if (this.btnNoLights.isSelected()) {
			return "No";
		}
		if (this.btnAlwaysLights.isSelected()) {
			return "Always";
		}

		return "";
	}

	public String getTimeCutOff() {
		// Returns the field text as typed, which can differ from the device value after a failed
		// write.
		return this.txtTimeCutOff.getText();
	}

	public String getTimeShutdown() {
		return this.txtTimeShutdown.getText();
	}

	public String getIsUpdatedMotor() {
		// Returns "SI" or "NO", or "" before the first showData.
		return this.lblIsUpdatedMotor.getText();
	}

	public String getIsUpdatedDisplay() {
		return this.lblIsUpdatedDisplay.getText();
	}

	public String getIsUpdatedBleCore() {
		return this.lblIsUpdatedBleCore.getText();
	}

	public String getIsUpdatedBleApp() {
		return this.lblIsUpdatedBleApp.getText();
	}

	public String getBatteryChargeState() {
		// Hidden values are the raw reply text, or "" when the read failed or showData has not run
		// yet.
		return this.lblBatteryChargeState.getText();
	}

	public String getBatteryCicles() {
		return this.lblBatteryCicles.getText();
	}

	public String getGearSensor() {
		return this.lblGearSensor.getText();
	}

	public String getKmPart0() {
		// Returns the raw odo_pas_0[m] reply, unlike getKmTot, whose value is converted to
		// kilometres.
		return this.lblKmPart0.getText();
	}

	public String getKmPart1() {
		return this.lblKmPart1.getText();
	}

	public String getKmPart2() {
		return this.lblKmPart2.getText();
	}

	public String getKmPart3() {
		return this.lblKmPart3.getText();
	}

	public String getKmPart4() {
		return this.lblKmPart4.getText();
	}

	public String getKmPart5() {
		return this.lblKmPart5.getText();
	}
}
