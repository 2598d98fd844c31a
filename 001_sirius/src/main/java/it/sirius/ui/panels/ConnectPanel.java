/*
 * Checks the logged-in dealer through the REST service, shows its code and name, and on Connect
 * finds the e-bike on a serial port and hands off to an updater. showData closes any open port,
 * fetches the dealer with MainForm.TOKEN, sends the user back to login when the dealer is missing
 * or expired, and stores the dealer in MainForm's static fields. The Connect button runs
 * scanSerialPorts, which must leave the port open before readValue is called. It then saves both
 * battery serials into Loader.initialDBValues, closes the port, hides the main window and starts
 * the updater launcher, whose next-button callback moves on to the manager panel.
 */
package it.sirius.ui.panels;

import it.sirius.Loader;
import it.sirius.console.DataPacket;
import it.sirius.console.Serial;
import it.sirius.data.DBValues;
import it.sirius.polini.rest.Dealer;
import it.sirius.polini.rest.Rest;
import it.sirius.process.PoliniUpdaterLauncher;
import it.sirius.ui.MainForm;
import it.sirius.ui.panels.interfaces.PanelInterface;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

public class ConnectPanel extends PanelInterface{

	private static final long serialVersionUID = 371384067767328658L;

	private JLabel logo = new JLabel(new ImageIcon(Toolkit.getDefaultToolkit().getImage(MainForm.class.getResource("/img/logo.png"))));
	private JLabel icon;
    private JTextPane textPane1, textPane2;

    public ConnectPanel(String name, JFrame parent) {
    	super(name, parent);
    	
        logo.setBounds(30, 30, 255, 255);
        this.add(logo);
        
        textPane1 = new JTextPane();
        textPane1.setBounds(330, 20, 250, 69);
        // A disabled pane with a black disabled-text colour gives read-only text that does not
        // look greyed out.
        textPane1.setEnabled(false);
        textPane1.setDisabledTextColor(Color.BLACK);
        textPane1.setBackground(this.getBackground());
        textPane1.setText("");
        this.add(textPane1);
        
        icon = new JLabel(new ImageIcon(Toolkit.getDefaultToolkit().getImage(MainForm.class.getResource("/img/motore_pc.png"))));
        icon.setBounds(383, 100, 150, 125);
        this.add(icon);
        
        textPane2 = new JTextPane();
        textPane2.setBounds(330, 240, 250, 140);
        textPane2.setEnabled(false);
        textPane2.setDisabledTextColor(Color.BLACK);
        textPane2.setBackground(this.getBackground());
        textPane2.setText(Loader.messageBundle.getString("tabs.connect.message"));
        this.add(textPane2);

        JButton btnConnect = new JButton(Loader.messageBundle.getString("panel.connect.button.connect"));
        btnConnect.setBounds(330, 385, 114, 23);
        btnConnect.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		scanSerialPorts();
        		
        		// scanSerialPorts leaves a connection open only when a matching device answered;
        		// otherwise it has already warned the user.
        		if (!Serial.isOpened()) {
        			return;
        		}
                
                DBValues.Builder builder = new DBValues.Builder();
                String tmp;
                // trim removes characters at or below a space, the appended '\0' among them, so
                // only the cleaned maker data is kept before the serial is added: "AB " and "123"
                // give "AB123".
                tmp = readValue("battery_mfr_data_0") + '\0';
                tmp = tmp.trim();
                tmp += readValue("battery_serial_num_0");
                // All-zero results mean no battery; e.g. empty maker data with serial "0" gives
                // "0", stored as "-".
                if (tmp.equals("0") || tmp.equals("0000") || tmp.equals("00000")){
                    tmp = "-";
                }
                builder.setSerialBat1(tmp);
                
                tmp = readValue("battery_mfr_data_1") + '\0';
                tmp = tmp.trim();
                tmp += readValue("battery_serial_num_1");
                if (tmp.equals("0") || tmp.equals("0000") || tmp.equals("00000")){
                    tmp = "-";
                }
                builder.setSerialBat2(tmp);

                // Snapshot of the battery serials taken before the updater runs.
                Loader.initialDBValues = builder.build();
        		
        		try {
        			// The port is released before the launcher starts; a failure here is only
        			// printed and the launch still goes ahead.
        			Serial.closeConnection();
					Thread.sleep(1000);
				} catch (SerialPortException |InterruptedException e1) {
					e1.printStackTrace();
				}
        		MainForm main = Loader.getMainForm();
        		main.setVisible(false);
        		
				PoliniUpdaterLauncher launcher = new PoliniUpdaterLauncher();
        		// The callback is the only way this flow reaches the manager panel; it returns
        		// null because it only triggers the switch.
        		launcher.setOnBtnNext(() -> {				
					firePropertyChange("PANEL", "PANEL_CONNECT", "PANEL_MANAGER");
					return null;
				});
        		try {
					launcher.launch();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
        		// Rescanning reopens the device port before the main window is shown again.
        		scanSerialPorts();
        		main.setVisible(true);
        	}
        });
        this.add(btnConnect);

        JButton btnBack = new JButton(Loader.messageBundle.getString("panel.connect.button.back"));
        btnBack.setBounds(466, 385, 114, 23);
        btnBack.addActionListener(new ActionListener() {
        	@Override
			public void actionPerformed(ActionEvent ae) {
		        try {
		            // If closing the port throws, the move back to login is skipped and only the
		            // stack trace is printed.
		            Serial.closeConnection();
		            firePropertyChange("PANEL", "PANEL_CONNECT", "PANEL_LOGIN");
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
        	}
        });
        this.add(btnBack);
    }
    
    @Override
    public void showData(){
   		try {
	   		Serial.closeConnection();
       		// Any open port is closed before the dealer is fetched; a null dealer means the token
       		// was not accepted.
       		Dealer dealer = Rest.restGetInfoDealer(MainForm.TOKEN);
	   		if(dealer == null) {
	   			JOptionPane.showMessageDialog(parent, 
	   				Loader.messageBundle.getString("panel.connect.error.user"), 
	   				"Warning", JOptionPane.WARNING_MESSAGE);
	   			firePropertyChange("PANEL", "PANEL_CONNECT", "PANEL_LOGIN");
	   			return;
	   		}

	   		// Starts as failed, so a date that cannot be parsed also counts as a failed login and
	   		// uses the date-format message.
	   		boolean loginFailed = true;
	   		String message = "";
	   		try {
				loginFailed = isExpired(dealer.EXPIRATION_DATE);
				// The expired message is set either way but is shown only when isExpired returned
				// true.
				message = Loader.messageBundle.getString("panel.login.error.token.expired");
			} catch (ParseException e) {
				e.printStackTrace();
				message = Loader.messageBundle.getString("panel.login.error.token.expired_date_format");
			}
	   		if(loginFailed) {
	   			JOptionPane.showMessageDialog(parent, 
	   				message, 
	   				"Warning", JOptionPane.WARNING_MESSAGE);
	   			firePropertyChange("PANEL", "PANEL_CONNECT", "PANEL_LOGIN");
	   			return;
	   		}
	   		
			// The dealer's fields are copied into MainForm's static state, which later panels can
			// read.
			MainForm.CUSTOMER_CODE = dealer.CLIENT_CODE;
			MainForm.CUSTOMER = new Dealer(dealer.CLIENT_CODE,
									dealer.BUSINESS_NAME,
									dealer.ADDRESS,
									dealer.PHONE,
									dealer.REFERENT,
									dealer.EXPIRATION_DATE);
			
			textPane1.setText(
			Loader.messageBundle.getString("panel.connect.client_code") + " = " + dealer.CLIENT_CODE + "\n"
			+ Loader.messageBundle.getString("panel.connect.business_name") + " = " + dealer.BUSINESS_NAME + "\n"
			);
   		} catch (Exception e) {
            e.printStackTrace();
    	}      
    }
    
	/**
	 * Expired means the expiration instant is strictly before now; a date equal to now is still
	 * valid.
	 */
	private boolean isExpired (String expirationDate) throws ParseException {
		Date today = new Date();
		return getDate(expirationDate).before(today);
	}
	
    private Date getDate (String apiDateFormat) throws ParseException {
		// The text must follow "yyyy-MM-dd HH:mm:ss"; text that cannot be parsed throws
		// ParseException up to showData.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = formatter.parse(apiDateFormat);
		return date;
    }
     
    @Override
    public void clearData(){
    }

    /**
     * Clears SERIAL_PORT_NAME, then probes each port at 115200 baud with a read of "HWVer",
     * waiting for a reply tagged 22, and closes the port after each probe. The first port whose
     * upper-cased reply contains "MRC" wins. A port that throws is skipped silently. When no port
     * is listed or none matches, the user is warned and no port is left open.
     */
    private void scanSerialPorts() {
        
        try {
        	MainForm.SERIAL_PORT_NAME = "";
            Serial.closeConnection();
            String ports[] = SerialPortList.getPortNames();
            if (ports == null || ports.length == 0) {
            	JOptionPane.showMessageDialog(parent, 
                    		Loader.messageBundle.getString("tabs.connect.no_serial"), 
                    		"Warning", JOptionPane.WARNING_MESSAGE);
            	return;
            }
            
            boolean found = false;
            for (String port : ports) {
                try {
                    Serial.openConnection(port, SerialPort.BAUDRATE_115200);
                    

                    Serial.sendReadVarString("HWVer");
                    DataPacket sp = Serial.getSerialResponse((byte) 22, 200L);
                    Serial.closeConnection(); 
                    if (sp != null) {
                    	// Upper-casing lets a reply holding "mrc" in any case still match.
                    	String data = new String(sp.data).toUpperCase();
                        if (data.contains("MRC")) {
                            found = true;
                            MainForm.SERIAL_PORT_NAME = port;
                            break;
                        }
                    }

                } catch (Exception e) {
                }
            }
            if (!found) {
        	JOptionPane.showMessageDialog(parent, 
                		Loader.messageBundle.getString("tabs.connect.no_ebike"), 
                		"Warning", JOptionPane.WARNING_MESSAGE);
        	return;
            }

            // Reached only when a matching port was found; this connection stays open for the
            // calls that follow.
            Serial.openConnection(MainForm.SERIAL_PORT_NAME, SerialPort.BAUDRATE_115200);

        } catch (Exception e) {
            e.printStackTrace();
        }        
    }
}
