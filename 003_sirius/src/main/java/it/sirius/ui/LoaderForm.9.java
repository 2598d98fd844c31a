package it.sirius.ui;

import it.sirius.Loader;
import it.sirius.console.DataPacket;
import it.sirius.console.Serial;
import it.sirius.db.Value;
import it.sirius.hardware.frames.DisplayPacket;
import it.sirius.utils.Utils;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class LoaderForm extends JFrame implements ActionListener {
    private Value odometer = null;

    private boolean UPDATE_FINISHED_MOTOR = false;
    private boolean UPDATE_FINISHED_DISPLAY = false;
    private boolean UPDATE_FINISHED_WITH_ERROR = false;
    
    private boolean UPDATE_RECOVERY_MOTOR = false;
    private boolean UPDATE_RECOVERY_DISPLAY = false;
    private boolean UPDATE_RECOVERY_BLE = false;
    private boolean SKIP_CHECK_VERSION = false;
    
    public static volatile boolean ENABLE_PING = true;
    public static volatile boolean ON_BIOS = false;
    
    public static int DISPLAY_TYPE = -1;
    public static int MOTOR_TYPE = -1;
    public static int FW_VER_BOARD = -1;
    public static int DISPLAY_FAMILY = -1;
    public static String BIOS_BOARD = null;
    public static boolean firmwareDetected = false;

    // COMPONENTI GUI
    private JLabel lblSerialPort;
    private JLabel lblCurrentStep;
    
    private JButton scanButton;
    
    private JProgressBar overallProgressBar;
    private JProgressBar uploadProgressBar;
    
    private JLabel lblMotorOnline;
    private JLabel lblMotorStatus;
    private JLabel lblDisplayLocal;
    private JLabel lblDisplayOnline;
    private JLabel lblDisplayStatus;
    private JLabel lblBleCoreOnline;
    private JLabel lblBleAppOnline;
    private JButton btnUpload;

    private int currentStep;

    private SerialHardwarePinger pinger;
    private SerialMotorUpdater motorUpdateWorker;
    private SerialDisplayUpdater displayUpdateWorker;
    
    private int firmwareRetry = 150;
    
    private final ImageIcon uploadIcon;
    private JCheckBoxMenuItem menuItemRecoveryMotor;
    private JCheckBoxMenuItem menuItemRecoveryDisplay;
    private JCheckBoxMenuItem menuItemRecoveryBle;
    private JLabel lblRecovery;
    
    // The service port is the COM port following the device port
    private String getServicePort() {
		String devicePort = this.lblSerialPort.getText();
		if (devicePort.matches("COM\\d+")) {
			int num = Integer.parseInt(devicePort.substring(3));
			return "COM" + (num+1);
		}
		
		return devicePort;
    }
        
    /**
     * The order matters: the Loader flags override the defaults, then each recovery mode hides the
     * steps it does not run, so a later recovery check can hide what an earlier one left visible.
     */
    private void configureSteps() {
		this.lblRecovery.setVisible(menuItemRecoveryMotor.isSelected() || menuItemRecoveryDisplay.isSelected() || menuItemRecoveryBle.isSelected());
		
		this.setVisibleMotor(true);
		this.setVisibleDisplay(true);
		
		this.setVisibleBleApp(true);
		this.setVisibleBleCore(!this.isMTI());

		this.setVisibleDisplay(!Loader.noDisplay);
		this.setVisibleMotor(!Loader.noMotor);
		
		if (UPDATE_RECOVERY_MOTOR || menuItemRecoveryMotor.isSelected()) {
			this.setVisibleDisplay(false);
			this.setVisibleBleCore(false);
			this.setVisibleBleApp(false);
	    	this.lblMotorStatus.setIcon(uploadIcon);
    	}
		
		if (UPDATE_RECOVERY_DISPLAY || menuItemRecoveryDisplay.isSelected()) {
			this.setVisibleMotor(false);
			this.setVisibleBleCore(false);
			this.setVisibleBleApp(false);
	    	this.lblDisplayStatus.setIcon(uploadIcon);
    	}
		
		if (UPDATE_RECOVERY_BLE || menuItemRecoveryBle.isSelected()) {
			this.setVisibleMotor(false);
			this.setVisibleDisplay(false);
		}
    }
            
    /**
     * Resets the detection flag so that firmwareDetected reflects only what this new pinger finds.
     */
    private void startPinger() {		
    	this.uploadProgressBar.setValue(0);
	    LoaderForm.firmwareDetected = false;
		LoaderForm.ENABLE_PING = true;
		this.pinger = new SerialHardwarePinger();
	    this.pinger.execute();
    }
    
    /**
     * Clearing ENABLE_PING first lets the pinger loop stop before it is cancelled; the half-second
     * pauses before and after leave the serial port free for the next user. Every exception,
     * including the cancellation thrown by get(), is ignored.
     */
    private void stopPinger() {
    	try {
	    	LoaderForm.ENABLE_PING = false;
	    	Thread.sleep(500);
	    	
	        if (this.pinger != null) {
		    	this.pinger.cancel(true);   
	        	this.pinger.get();
	        	this.pinger = null;
	        }
	        
        	Thread.sleep(500);
    	} catch (Exception e) { }
    }
        
    private void serialMotorUpdate() {
		if (!this.menuItemRecoveryMotor.isSelected()) {
			this.btnUpload.setEnabled(false);
			this.scanButton.setEnabled(false);

			this.menuItemRecoveryMotor.setEnabled(false);
			this.menuItemRecoveryDisplay.setEnabled(false);
			
			this.stopPinger();
			
		    this.currentStep++;
	        this.lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_1"));
		    this.overallProgressBar.setValue(currentStep);
			
		    // Boards at version 40000 or above are always treated as "MRC2", and the online
		    // version is fetched before rebooting, so a missing update leaves the board running
		    // its firmware.
		    if (LoaderForm.FW_VER_BOARD >= 40000) {
		    	BIOS_BOARD = "MRC2";
		    	
				String url = "/bin/" + Loader.folder + "/" + LoaderForm.BIOS_BOARD + "_" + DISPLAY_TYPE + "/config.properties";
				String tmp = Utils.getMotorVersion(url, Loader.offline);
				
				this.lblMotorOnline.setText(tmp);
				int FW_VER_LOADER = Utils.cleanVersion(tmp);
		
				if (FW_VER_LOADER < 0) {
		       		JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.no_update"), "Warning", JOptionPane.WARNING_MESSAGE);
		       		
			       	this.startPinger();
			    	this.btnUpload.setEnabled(true);
			        this.scanButton.setEnabled(true);
					
					this.menuItemRecoveryMotor.setEnabled(true);
					this.menuItemRecoveryDisplay.setEnabled(true);
					this.menuItemRecoveryMotor.setSelected(false);
			        
					this.configureSteps();
					this.UPDATE_FINISHED_MOTOR = true;
					this.UPDATE_FINISHED_WITH_ERROR = true;
					return;
				} 
				
				try { 
					if (!LoaderForm.ON_BIOS) {
						Serial.sendReboot();

						Thread.sleep(250);

						try {
							Serial.closeConnection();
						} catch (Exception e) {}
				
						Thread.sleep(100);
						
						// Set before restarting the pinger so that, after the reboot, the
						// detection does not re-run the version check; ON_BIOS is cleared so that
						// only a fresh detection by the pinger can end the wait below.
						this.SKIP_CHECK_VERSION = true;
						LoaderForm.ON_BIOS = false;
				    	this.startPinger();
					
						// 150 polls of 100 ms give the board about 15 seconds to come back in BIOS
						// mode; the count reaching zero is the only sign of a timeout.
						firmwareRetry = 150;
						
						// wait for the pinger to detect the board in BIOS mode
						do {
							if (LoaderForm.ON_BIOS) {
								this.stopPinger();
								
								break;
							} else {
								Thread.sleep(100);
								
								firmwareRetry--;
							}
						} while (firmwareRetry > 0);
						
						if (firmwareRetry <= 0) {
				       		JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.no_bios"), "Error", JOptionPane.WARNING_MESSAGE);
							
							this.btnUpload.setEnabled(true);
							this.scanButton.setEnabled(true);
							
							this.menuItemRecoveryMotor.setEnabled(true);
							this.menuItemRecoveryDisplay.setEnabled(true);
							
							if (this.menuItemRecoveryMotor.isSelected()) {
								this.menuItemRecoveryMotor.setSelected(false);
								this.configureSteps();
							}
							
							return;
						}
					} else {
			       		JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.turn_on_bike"), "Warning", JOptionPane.WARNING_MESSAGE);
			       		
				    	this.startPinger();
				    	this.btnUpload.setEnabled(true);
				        this.scanButton.setEnabled(true);
						
						this.menuItemRecoveryMotor.setEnabled(true);
						this.menuItemRecoveryDisplay.setEnabled(true);
						
						
						if (this.menuItemRecoveryMotor.isSelected()) {
							this.menuItemRecoveryMotor.setSelected(false);
							this.configureSteps();
						}
						
				        return;
					}
				} catch (Exception e) {
					
				}
		    	
				this.motorUpdateWorker = new SerialMotorUpdater();
				this.motorUpdateWorker.execute();
		    		    	
				return;
		    } else {
		    	// The odometer is read only for board firmware strictly between 25500 and 27700,
		    	// and before the reboot, because the value can no longer be queried once the board
		    	// sits in BIOS mode.
		    	if (LoaderForm.FW_VER_BOARD > 25500 && LoaderForm.FW_VER_BOARD < 27700) {
			    	try {
				    	String val = this.getOdometerM();
				    	if (!val.isEmpty()) {
				    		odometer = new Value("odometer[m]", val);
				    	}
					} catch (Exception e) {}
		    	}
		    	
		    	try { 
					if (!LoaderForm.ON_BIOS) {
						Serial.sendReboot();

						Thread.sleep(250);

						try {
							Serial.closeConnection();
						} catch (Exception e) {}
				
						Thread.sleep(100);
						
						this.SKIP_CHECK_VERSION = true;
						LoaderForm.ON_BIOS = false;
				    	this.startPinger();
					
						firmwareRetry = 150;
						
						// wait for the pinger to detect the board in BIOS mode
						do {
							if (LoaderForm.ON_BIOS) { 
								this.stopPinger();
								
								String ver = this.getFWVersion();
								
								if (ver.toUpperCase().contains("BIOS")) {
									// The board name is the text before the first hyphen of the
									// BIOS version string; a string containing "BIOS" but no
									// hyphen makes indexOf return -1 and substring throw, which
									// the outer catch swallows.
									BIOS_BOARD = ver.substring(0, ver.indexOf("-"));
								}
								
								break;
							} else {
								Thread.sleep(100);
								
								firmwareRetry--;
							}
						} while (firmwareRetry > 0);
						
						if (firmwareRetry <= 0) {
				       		JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.no_bios"), "Error", JOptionPane.WARNING_MESSAGE);

					    	this.btnUpload.setEnabled(true);
					        this.scanButton.setEnabled(true);
							
							this.menuItemRecoveryMotor.setEnabled(true);
							this.menuItemRecoveryDisplay.setEnabled(true);
							
							this.menuItemRecoveryMotor.setSelected(false);
								
							this.configureSteps();
							this.UPDATE_FINISHED_MOTOR = true;
							this.UPDATE_FINISHED_WITH_ERROR = true;
							
							return;
						}
					} else {
			       		JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.turn_on_bike"), "Warning", JOptionPane.WARNING_MESSAGE);
			       		
				    	this.startPinger();
				    	this.btnUpload.setEnabled(true);
				        this.scanButton.setEnabled(true);
						
						this.menuItemRecoveryMotor.setEnabled(true);
						this.menuItemRecoveryDisplay.setEnabled(true);
						
						this.menuItemRecoveryMotor.setSelected(false);

						this.configureSteps();
						this.UPDATE_FINISHED_MOTOR = true;
						this.UPDATE_FINISHED_WITH_ERROR = true;
						
				        return;
					}
				} catch (Exception e) {
					
			    }
		    }
		    
		    // A DISPLAY_TYPE or MOTOR_TYPE still unknown is derived from the board name; a
		    // BIOS_BOARD still null here makes the switch throw a NullPointerException.
		    if (LoaderForm.DISPLAY_TYPE < 0) {
			    switch (LoaderForm.BIOS_BOARD) {
					case "MRC1":
						LoaderForm.DISPLAY_TYPE = 0;
						break;
					case "MRC2":
						LoaderForm.DISPLAY_TYPE = 1;
						break;
			    }
		    }

		    if (LoaderForm.MOTOR_TYPE < 0) {
			    switch (LoaderForm.BIOS_BOARD) {
					case "MRC1":
						LoaderForm.MOTOR_TYPE = 0;
						break;
			    }
		    }


		    String url;
		    
		    if (isMTI()) {
				url = "/bin/" + Loader.folder +"/MTI/Mot/config.properties";
		    } else {
				url = "/bin/" + Loader.folder + "/" + LoaderForm.BIOS_BOARD + "_" + DISPLAY_TYPE + "/config.properties";
		    }
		    
		    String tmp = Utils.getMotorVersion(url, Loader.offline);
		    // The "MTI-" prefix is stripped so that both the label and cleanVersion see the bare
		    // version number.
		    tmp = tmp.replace("MTI-", "");
		    
			this.lblMotorOnline.setText(tmp);
			int FW_VER_LOADER = Utils.cleanVersion(tmp);                  				

			if (FW_VER_LOADER < 0) {
	       		JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.no_update"), "Warning", JOptionPane.WARNING_MESSAGE);

		    	this.startPinger();
		    	this.btnUpload.setEnabled(true);
		        this.scanButton.setEnabled(true);
				
				this.menuItemRecoveryMotor.setEnabled(true);
				this.menuItemRecoveryDisplay.setEnabled(true);
				
				if (this.menuItemRecoveryMotor.isSelected()) {
					this.menuItemRecoveryMotor.setSelected(false);

					this.configureSteps();
				}

				this.UPDATE_FINISHED_MOTOR = true;
				this.UPDATE_FINISHED_WITH_ERROR = true;
				return;
			}
	
			// The board version is compared as the integer Utils.cleanVersion yields, so equal
			// versions skip the upload and mark the motor step finished without error.
			if (LoaderForm.FW_VER_BOARD >= FW_VER_LOADER) {
				this.UPDATE_FINISHED_MOTOR = true;
				return;
			}
	
			this.motorUpdateWorker = new SerialMotorUpdater();
			this.motorUpdateWorker.execute();
		} else {
			// Recovery needs the board already in BIOS mode; otherwise the user is told to enter
			// it and the step ends with an error without touching the board.
			if (!LoaderForm.ON_BIOS) {
				this.menuItemRecoveryMotor.setSelected(false);				
	       		JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.update.recovery_bios"), "Info", JOptionPane.WARNING_MESSAGE);
	       		
				this.UPDATE_FINISHED_MOTOR = true;
				this.UPDATE_FINISHED_WITH_ERROR = true;
			} else {
				this.UPDATE_RECOVERY_MOTOR = true;
				this.btnUpload.setEnabled(false);
				this.scanButton.setEnabled(false);
				
				this.menuItemRecoveryMotor.setEnabled(false);
				this.menuItemRecoveryDisplay.setEnabled(false);
				
				this.stopPinger();
				
				this.motorUpdateWorker = new SerialMotorUpdater();
				this.motorUpdateWorker.execute();
			}
		}
	}

	// Display
    private String getDisplayVersion(String filename) {
    	String version = null;

    	String url;
	    
	    if (isMTI()) {
			url = "/bin/" + Loader.folder+"/MTI/Display/" + filename;
	    } else {
			url = "/bin/" + Loader.folder+"/DisplayCD/" + filename;
	    }
    	  
        try {
    		InputStream is = Utils.getInputStreamContent(url, Loader.offline);
    		
    		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    		
        	byte[] data = new byte[1024];
        	int nRead;
        	
        	while ((nRead = is.read(data, 0, data.length)) != -1) {
        	  buffer.write(data, 0, nRead);
        	}
        	buffer.flush();
        	
        	version = new String(buffer.toByteArray());
        	lblDisplayOnline.setText(version);
        	
        	return version;
		} catch (Exception e) {}

        return version;
    }

    private String getBleAppVersion() {                
    	String version = null;

    	String url;
	    
	    if (isMTI()) {
	    	url = "/bin/" + Loader.folder+"/MTI/Ble/ble.txt";
	    } else {
	    	url = "/bin/" + Loader.folder+"/Ble/ble.txt";
	    }
	    
	    // This mode forces a fixed local file and switches Loader.offline on for the rest of the
	    // run, not just this lookup.
	    if (Loader.testPier) {
	    	url = "/bin/Pier/MTI/Ble/ble.txt";
	    	Loader.offline = true;
	    }
	    
        try {
    		InputStream is = Utils.getInputStreamContent(url, Loader.offline);
    		
    		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    		
        	byte[] data = new byte[1024];
        	int nRead;
        	
        	while ((nRead = is.read(data, 0, data.length)) != -1) {
        	  buffer.write(data, 0, nRead);
        	}
        	buffer.flush();
        	
        	version = new String(buffer.toByteArray());
        	lblBleAppOnline.setText(version);

        	return version;
		} catch (Exception e) {}

        return version;
    }    
    
    private String getBleCoreVersion() {                
    	String version = null;
        
        try {
    		InputStream is = Utils.getInputStreamContent("/bin/" + Loader.folder + "/Ble/bleCore.txt", Loader.offline);
    		
    		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    		
        	byte[] data = new byte[1024];
        	int nRead;
        	
        	while ((nRead = is.read(data, 0, data.length)) != -1) {
        	  buffer.write(data, 0, nRead);
        	}
        	buffer.flush();
        	
        	version = new String(buffer.toByteArray());
        	lblBleCoreOnline.setText(version);

        	return version;
		} catch (Exception e) {}

        return version;
    }
    
    private boolean checkDisplayVersion() {
    	if (!Utils.checkInternetConnection()) {           		
	    	JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.server.no_connection"), "Error", JOptionPane.ERROR_MESSAGE);
	    	return false;
    	}

		String displayVersion = "";
		
		try {
			displayVersion = this.getSerialDisplayVersion();
		} catch (Exception e1) {
			displayVersion = "";
		}
    	
        DISPLAY_FAMILY = this.getDisplayFamily();
        
    	String displayFilename = "display.txt";
        // Display families 2 and above have their own version file, such as "displayV2.txt" for
        // family 2; type 2 displays with firmware 2xxxx or 5xxxx use the V3 and V7 files instead.
        if (DISPLAY_FAMILY >= 2) {
        	displayFilename = "displayV" + DISPLAY_FAMILY + ".txt";
        }

        int displayVersionNumber = Utils.cleanVersion(this.lblDisplayLocal.getText());
        if (DISPLAY_TYPE == 2 && displayVersionNumber >= 20000 && displayVersionNumber < 30000) {
        	displayFilename = "displayV3.txt";
        } else if (DISPLAY_TYPE == 2 && displayVersionNumber >= 50000 && displayVersionNumber < 60000) {
        	displayFilename = "displayV7.txt";
        }

        int curr = Utils.cleanVersion(displayVersion);
        
        // With no readable current version the server is not queried and the update goes ahead.
        if (curr > 0) {
	        String latest = this.getDisplayVersion(displayFilename);
	        
	        int last = Utils.cleanVersion(latest);
	
	        // A failed server lookup blocks the update without any message.
	        if (last < 0) {
	   			return false; //TODO Check del server fallito
			}
	
			if (curr >= last) {
				JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.display.latest"), "Error", JOptionPane.ERROR_MESSAGE); 
				return false;
			}
        }
		
        return true;
    }
    
    private void serialUpdateDisplay() {
	    this.btnUpload.setEnabled(false);
	    this.scanButton.setEnabled(false);

		this.menuItemRecoveryMotor.setEnabled(false);
		this.menuItemRecoveryDisplay.setEnabled(false);
	    
	    this.stopPinger();
	    
	    this.currentStep++;
        this.lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_1.display"));
	    this.overallProgressBar.setValue(currentStep);
	    	    	    
        try { 
			// A display update needs the bike running normally, so a board in BIOS mode aborts
			// this step with an error.
			if (LoaderForm.ON_BIOS) {
	       		JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.turn_on_bike"), "Warning", JOptionPane.WARNING_MESSAGE);
	       		
		    	this.startPinger();
		    	this.btnUpload.setEnabled(true);
		        this.scanButton.setEnabled(true);
				
				this.menuItemRecoveryMotor.setEnabled(true);
				this.menuItemRecoveryMotor.setSelected(false);
				this.menuItemRecoveryDisplay.setEnabled(true);
								
				this.UPDATE_FINISHED_WITH_ERROR = true;
				this.UPDATE_FINISHED_DISPLAY = true;
		        return;
			}
        } catch (Exception e) {}

        try {
        	DISPLAY_TYPE = this.getDisplayType();
        } catch (Exception e1) {
        	DISPLAY_TYPE = -1;
        }		        

        // Only display types of 1 or above can be updated; a failed query is stored as -1 and ends
        // up here.
        if (DISPLAY_TYPE < 1) {
       		JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.display.no_update"), "Warning", JOptionPane.WARNING_MESSAGE);

	    	this.startPinger();
	    	this.btnUpload.setEnabled(true);
	        this.scanButton.setEnabled(true);
			
			this.menuItemRecoveryMotor.setEnabled(true);
			this.menuItemRecoveryDisplay.setEnabled(true);

			this.menuItemRecoveryMotor.setSelected(false);
			
			this.UPDATE_FINISHED_DISPLAY = true;
			return;
		}

        // In display recovery the version check is skipped; the board must instead acknowledge the
        // display family within 200 ms, or the step fails.
        if (this.menuItemRecoveryDisplay.isSelected()) {
        	try {
				Serial.sendWriteVarString("displayFamily", LoaderForm.DISPLAY_FAMILY + "");

				DataPacket sp = Serial.getSerialResponse((byte) 2, 200L);
				
				if (sp == null) {
					JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.display.family.error"), "Warning", JOptionPane.WARNING_MESSAGE);

					this.startPinger();
			    	this.btnUpload.setEnabled(true);
			        this.scanButton.setEnabled(true);
					
					this.menuItemRecoveryMotor.setEnabled(true);
					this.menuItemRecoveryDisplay.setEnabled(true);
					
					this.UPDATE_FINISHED_WITH_ERROR = true;
					this.UPDATE_FINISHED_DISPLAY = true;
					return;
				}
        	} catch (Exception e) {
				JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.display.family.error"), "Warning", JOptionPane.WARNING_MESSAGE);

				this.startPinger();
		    	this.btnUpload.setEnabled(true);
		        this.scanButton.setEnabled(true);
				
				this.menuItemRecoveryMotor.setEnabled(true);
				this.menuItemRecoveryDisplay.setEnabled(true);
				
				this.UPDATE_FINISHED_WITH_ERROR = true;
				this.UPDATE_FINISHED_DISPLAY = true;
				return;
        	}
        } else {
	        if (!this.checkDisplayVersion()) {
	        	this.UPDATE_FINISHED_DISPLAY = true;
	        	return; 
	        }
        }

        try {	        
            // For families below 2 a battery value of 3 stops the update; a failed battery query
            // is ignored and the update goes ahead.
            if (DISPLAY_FAMILY < 2) {
    	        int PoliniBattery = this.getPoliniBattery();
    	        if (PoliniBattery == 3) {
    	       		JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.display.family.battery"), "Warning", JOptionPane.WARNING_MESSAGE);
    	       			    	       		
                	this.UPDATE_FINISHED_DISPLAY = true;
                	return;
    	        }
            }
		} catch (Exception e1) {}
        
        this.displayUpdateWorker = new SerialDisplayUpdater();
        this.displayUpdateWorker.execute();
    }
    
    /**
     * Each frame must be acknowledged with "N" within 25 seconds before the next one is sent; a
     * timeout or any other reply stops the transfer and returns false.
     */
    private boolean sendConsoleFrames(DisplayPacket dp, byte cmd) {
    	DataPacket sp = null;
    	
    	try {                		
            for (int i = 0; i < dp.getFrameNumber(); i++) {
                Serial.writeBytes(dp.getFrame(i));
                sp = Serial.getSerialResponse(cmd, 25000L);

                if (sp == null) {
                	return false;
                }

                String r = new String(sp.data).trim();
        		if (!r.equals("N")) {
        			throw new Exception("ERRORE RICEZIONE");
        		}
            }   

            return true;
		} catch (Exception e) {}
    	
    	return false;
    }

    /**
     * Waits up to 20 seconds for a single reply and reports true only when its trimmed text equals
     * value exactly.
     */
    private boolean checkDisplayResponse(byte cmd, String value) {
    	try {
        	DataPacket sp = Serial.getSerialResponse(cmd, 20000L);
        			
        	if (sp == null) {
        		return false;
        	}
        			
        	String response = new String(sp.data).trim();
        	if (response.equals(value)) {
        		return true;
        	}
    	} catch (Exception e) {}
    	
    	return false;
    }
}
