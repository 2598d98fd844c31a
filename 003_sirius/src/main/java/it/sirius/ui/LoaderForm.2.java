package it.sirius.ui;

import it.sirius.Loader;
import it.sirius.console.Serial;
import it.sirius.db.Value;
import it.sirius.db.ValuesList;
import it.sirius.utils.Utils;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class LoaderForm extends JFrame implements ActionListener{

	private boolean ON_UPDATE=false;
	
	
	private Value odometer=null;
	
	private boolean UPDATE_FINISHED_MOTOR=false;
	private boolean UPDATE_FINISHED_BLE_CORE=false;
	private boolean UPDATE_FINISHED_BLE_APP=false;
	
	private boolean UPDATE_FINISHED_WITH_ERROR=false;
	
	/**
	 * Indicates that serial or network connection detects Pier bios
	 */
	public static volatile boolean ON_BIOS=false;
	
	/**
	 * Indicates that firmware is detected ( serial, network )   and Pier is not in bios
	 */
	public static boolean firmwareDetected=false;
	public static String fwVer=null;
	
	//GRUPPO CONTROLLI 1
	
	private JLabel lblMessage;
	
	
	private JLabel lblSerialPort;
	private JLabel lblCurrentStep;

	private JButton scanButton;

	
	private JProgressBar overallProgressBar;
	private JProgressBar uploadProgressBar;
	private JButton btnUpload;
	private int currentStep;
	private int firmwareRetry=150;
	
	
	
	//GRUPPO CONTROLLI 2


	private JCheckBoxMenuItem menuItemRecoveryMotor;
	private JCheckBoxMenuItem menuItemRecoveryDisplay;

	
	
	
	public class SerialBleMTIUpdater extends SwingWorker<Void, Void> {
	
		private boolean testPierOffline=false;
		
		public SerialBleMTIUpdater(boolean testPierOffline) {
			this.testPierOffline=testPierOffline;
		}
	
		public SerialBleMTIUpdater() {
			this(false);
		}
	
		private void stopUpdate(String stopCause) {
			try {
		     	 lblMessage.setText(stopCause);
				Thread.sleep(100);
			} catch (InterruptedException e2) {
			}					
	 
		     	btnUpload.setEnabled(true);
		     	scanButton.setEnabled(true);
		     	

		     	menuItemRecoveryMotor.setEnabled(true);
		     	menuItemRecoveryDisplay.setEnabled(true);
		     	
				if (menuItemRecoveryMotor.isSelected()) {
					menuItemRecoveryMotor.setSelected(false);
					configureSteps();
				}
		    	 JOptionPane.showMessageDialog(null,stopCause+Loader.messageBundle.getString("loader.ble.restart"), "Error", JOptionPane.ERROR_MESSAGE);
		    	 startPinger();
		    	 UPDATE_FINISHED_WITH_ERROR=true;
			     UPDATE_FINISHED_BLE_CORE=true;
			     cancel(true);						

		}
		
		/*
		 * Main task. Executed in background thread.
		 */
		@Override
		protected Void doInBackground() throws Exception {
			Thread.currentThread().setName(this.getClass().getName());
			
				String userHome="c:\\tmp";
			    File directory=new File(userHome+"/Velmoto");
			    if (!directory.exists()){
			    		directory.mkdirs();
			    }
		    	
			    String exeFilename = "mcumgr-client.exe";
			    String binFilename = "zephyr.signed.bin";
			    String localBaseUrl =directory.getAbsolutePath();
			    localBaseUrl = localBaseUrl.replace("\\", "/");
			    
			    if (!localBaseUrl.endsWith("/")) {
			    	localBaseUrl += "/";
				}
			    String remoteBaseUrl;
			    boolean useOffline;
			    if ( testPierOffline ) {
				    remoteBaseUrl = "/bin/Pier/MTI/Ble/";
				    useOffline = true;
			    } else {
				    remoteBaseUrl = "/bin/" + Loader.folder + "/MTI/Ble/";
				    useOffline = Loader.offline;
			    }

		    
			    InputStream prg;
			    currentStep++;
	    		lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_1.ble.core"));
	    		overallProgressBar.setValue(currentStep);
		    	
			    prg = Utils.getInputStreamContent(remoteBaseUrl + exeFilename, useOffline);
		    	// 3. Definisci il file di destinazione
		        File targetExeFile = new File(localBaseUrl + exeFilename);
		        System.out.println("Tentativo di copia da: " + remoteBaseUrl + exeFilename);
		        System.out.println("Destinazione: " + targetExeFile.getAbsolutePath());

		        // 4. Copia lo stream nel file (REPLACE_EXISTING sovrascrive se già esiste)
		        Files.copy(prg, targetExeFile.toPath(), StandardCopyOption.REPLACE_EXISTING);		        
		        prg.close();
		        prg=null;

			    currentStep++;
	    		lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_2.ble.core"));
	    		overallProgressBar.setValue(currentStep);
		        InputStream bin = Utils.getInputStreamContent(remoteBaseUrl + binFilename, useOffline);
		    	// 3. Definisci il file di destinazione
		        File targetBinFile = new File(localBaseUrl + binFilename);	       
		        // 4. Copia lo stream nel file (REPLACE_EXISTING sovrascrive se già esiste)
		        Files.copy(bin, targetBinFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		        bin.close();
		        bin=null;

			    currentStep++;
	    		lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_3.ble.core"));
	    		overallProgressBar.setValue(currentStep);

		        stopPinger();
		    	Thread.sleep(1500);
		    	
		    	Serial.sendWriteVarString("cd.btEnabled", "1");
		    	Thread.sleep(1500);
		    	Serial.sendWriteVarString("mode_BT", "0");
		    	Thread.sleep(100);
		    	Serial.sendWriteVarString("USB_Trough_BT", "1");
		    	Thread.sleep(1500);


		       String com=lblSerialPort.getText().toUpperCase();
		       if (com.startsWith("COM")){
		    	   com=com.substring(3);
		       }		       
		       getServicePort();
		        Path currentRelativePath = Paths.get(localBaseUrl);
		        String s = currentRelativePath.toAbsolutePath().toString();
			    currentStep++;
	    		lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_4.ble.core"));
	    		overallProgressBar.setValue(currentStep);
		        Thread.sleep(8000);
		        String[] cmdCli = {"cmd.exe","/c", s+"\\"+exeFilename,"-d","COM"+com, "upload",s+"\\"+binFilename};
		    	final int DURATION_SECONDS = 35;    		
				
		    	ProgressSimulation progressSimulation=new ProgressSimulation(uploadProgressBar,DURATION_SECONDS);
		    	progressSimulation.execute();
		    	int r=1;
		        stopPinger();
		        closeSerialWithTimeout(10000);
		        Thread.sleep(7000);
		        final String MARKER[]=new String[]{"[DEBUG]","[INFO]"};
	        	r=Utils.executeProcessWindows(cmdCli,MARKER);
		        Thread.sleep(7000);

	        	if (r==1) {
	        		r=Utils.executeProcessWindows(cmdCli,MARKER);
	        	}
		    	
		    	//PUlisco il contenuto della directory
		    	File f=new File(s+"\\"+binFilename);
		    	f.delete();
		    	f=new File(s+"\\"+exeFilename);
		    	f.delete();
		    	f=new File(s+"\\");
		    	f.delete();
		     	
		     	if (r!=0) {
			         stopUpdate("ERROR CODE = " + r + "\n");
		     		return null;
		     	}
		     	
		     	Thread.sleep(500);
		     	currentStep++;
	    		lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_5.ble.core"));
	    		overallProgressBar.setValue(currentStep);
		     	Thread.sleep(500);
		        ON_UPDATE = false;
		        firmwareDetected = false;
		        startPinger();
		        firmwareRetry = 120;
		        do {
		            if ( firmwareDetected ) {
		            	progressSimulation.cancel(true);
					     UPDATE_FINISHED_BLE_APP=true;
		        		return null;					
		            }
		            System.out.println("FIRMWARE RETRY " + firmwareRetry);
		            Thread.sleep(1000);
		            firmwareRetry--;
		        } while( firmwareRetry > 0 );
		        stopUpdate(Loader.messageBundle.getString("loader.update.bike"));

	        return null;
	    }
	}



	private class SerialDatabaseStringWriter extends SwingWorker<Void, Void> {
		
		private InputStream parameters;
		
	
		private void stopUpdate(String stopCause) {
			lblMessage.setText(stopCause);
		     	 try {
					Thread.sleep(1000);
				} catch (InterruptedException e2) {
				}
		     	
		     	btnUpload.setEnabled(true);
		     	scanButton.setEnabled(true);
		     	

		     	menuItemRecoveryMotor.setEnabled(true);
		     	menuItemRecoveryDisplay.setEnabled(true);
		     	
				if (menuItemRecoveryMotor.isSelected()) {
					menuItemRecoveryMotor.setSelected(false);
					configureSteps();
				}

		     	
		     	
		    	 JOptionPane.showMessageDialog(null,stopCause, "Error", JOptionPane.ERROR_MESSAGE);
		    	 startPinger();
		    	 UPDATE_FINISHED_WITH_ERROR=true;
			     UPDATE_FINISHED_MOTOR=true;
			     cancel(true);						
			
		}
		
		public SerialDatabaseStringWriter(InputStream parameters) {
			super();
			this.parameters = parameters;
		}

		/*
		 * Main task. Executed in background thread.
		 */
		@Override
		protected Void doInBackground() {
			Thread.currentThread().setName(this.getClass().getName());

			ValuesList vl=new ValuesList();
			
			String errorMessage=null;
		    try {
		    	btnUpload.setEnabled(false);
		    	scanButton.setEnabled(false);
		    	

		    	menuItemRecoveryMotor.setEnabled(false);
		    	menuItemRecoveryDisplay.setEnabled(false);
		    	
		    	boolean md5 = vl.loadFromCryptedStream(parameters);
		    	parameters.close();
		    	parameters = null;
				if (!md5) {
					errorMessage=Loader.messageBundle.getString("loader.update.md5");
			    	btnUpload.setEnabled(true);
			    	scanButton.setEnabled(true);
			    	

			    	menuItemRecoveryMotor.setEnabled(true);
			    	menuItemRecoveryDisplay.setEnabled(true);
			    	
					if (menuItemRecoveryMotor.isSelected()) {
						menuItemRecoveryMotor.setSelected(false);
						configureSteps();
					}
			    	 startPinger();
	 		    	cancel(true);
					return null;
				}

    		} catch ( Exception ef ) {
				if (errorMessage==null) {
					errorMessage=Loader.messageBundle.getString("loader.update.error_file");
				}
				stopUpdate(errorMessage);
				return null;
    		}	    

				
				int i;
				try {
	
					uploadProgressBar.setMinimum(0);
					uploadProgressBar.setMaximum(vl.getValuesSize()-1);
					
					
						for ( i = 0; i < 3; i++ ) {
							Serial.sendOnDb(1);

						       Thread.sleep(100);	
						}

					   currentStep++;
						lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_6"));
						for (i=0;i<vl.getValuesSize();i++) {
							boolean ok=false;
							for(int retry=0;retry<3;retry++) {
								if (Serial.sendWriteVarString(vl.getValueAt(i).getName(), vl.getValueAt(i).getValue())) {
									if (Serial.getSerialResponse((byte) 2, 200L)!=null) {
										ok=true;
										break;
									}
								}
								Thread.sleep(100);
							}
							if (!ok) {
								// Reopen the port before reporting the failure
								try {
									Serial.closeConnection();
									Thread.sleep(500);
									Serial.openConnection(lblSerialPort.getText(), 115200);
									Thread.sleep(200);
								} catch (Exception e4) {
								}							
								
								
								stopUpdate(Loader.messageBundle.getString("loader.update.file_upload_error"));
								return null;
							}
							
				            uploadProgressBar.setValue(i);	 							
				        	
						}
						
			    	    if (odometer!=null) {
							Serial.sendWriteVarString(odometer.getName(),odometer.getValue());
							Serial.getSerialResponse((byte) 2, 200L);
						   Serial.sendWriteVarString("odo_pas_0[m]","0");
							Serial.getSerialResponse((byte) 2, 200L);
						   Serial.sendWriteVarString("odo_pas_1[m]","0");
							Serial.getSerialResponse((byte) 2, 200L);
						   Serial.sendWriteVarString("odo_pas_2[m]","0");
							Serial.getSerialResponse((byte) 2, 200L);
						   Serial.sendWriteVarString("odo_pas_3[m]","0");
							Serial.getSerialResponse((byte) 2, 200L);
						   Serial.sendWriteVarString("odo_pas_4[m]","0");
							Serial.getSerialResponse((byte) 2, 200L);
						   Serial.sendWriteVarString("odo_pas_5[m]","0");
							Serial.getSerialResponse((byte) 2, 200L);
			    	    }
			    	    odometer=null;	
    				    currentStep++;
    					overallProgressBar.setValue(currentStep);
    				    	
					    
					    
					     lblCurrentStep.setText(Loader.messageBundle.getString("loader.update.upload_parameters_complete"));
	
	
					      Thread.sleep(25);
	
				      
					        firmwareDetected = false;
					        ON_BIOS = false;
					        startPinger();
						       Thread.sleep(100);
						       
					        // In recovery mode wait for the motor firmware to come back
					        if (menuItemRecoveryMotor.isSelected()) {
						        firmwareRetry = 300;
						        do {
						            if ( firmwareDetected ) {
						            	for ( i = 50; i > 0; i-- ) {
					 		            	Thread.sleep(100);
					 		            	if (fwVer.startsWith("EP3") || fwVer.startsWith("RM")) {
					 		            		break;
					 		            	}
				 		            	}
						            	if ( i <= 0 ) {
						            		stopUpdate(Loader.messageBundle.getString("loader.update.bike"));
						            		return null;
						            	}
										JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.update.success.recovery"), "Update status", JOptionPane.INFORMATION_MESSAGE);
								     	btnUpload.setEnabled(false);
								     	scanButton.setEnabled(false);
								     	
	
								     	menuItemRecoveryMotor.setEnabled(false);
								     	menuItemRecoveryDisplay.setEnabled(false);
								     	
										menuItemRecoveryMotor.setSelected(false);
										configureSteps();
											
										serialMotorUpdate();											
		 					     		return null;
						            }
				 		            Thread.sleep(100);
						            firmwareRetry--;
						        } while( firmwareRetry > 0 );
				        	stopUpdate(Loader.messageBundle.getString("loader.update.bike"));
				        	return null;
					        }
			            UPDATE_FINISHED_MOTOR=true;
			            return null;
				} catch (Exception e) {
					stopUpdate(Loader.messageBundle.getString("loader.update.file_upload_error"));
				} 

		return null;
	    }
	}
	


}
