package it.sirius.ui;

import it.sirius.Loader;
import it.sirius.console.Serial;
import it.sirius.utils.Utils;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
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

public class LoaderForm extends JFrame implements ActionListener {

	private boolean UPDATE_FINISHED_BLE_CORE = false;
	private boolean UPDATE_FINISHED_BLE_APP = false;
	private boolean UPDATE_FINISHED_WITH_ERROR = false;

	public static boolean firmwareDetected = false;

	private JLabel lblMessage;
	private JLabel lblSerialPort;
	private JLabel lblCurrentStep;
	private JButton scanButton;
	private JProgressBar overallProgressBar;
	private JProgressBar uploadProgressBar;
	private JButton btnUpload;
	private int currentStep;
	private int firmwareRetry = 150;

	private JCheckBoxMenuItem menuItemRecoveryMotor;
	private JCheckBoxMenuItem menuItemRecoveryDisplay;

	private static final long serialVersionUID = -6845689516186050114L;

	public class SerialBleAppUpdater extends SwingWorker<Void, Void> {

		private void stopUpdate(String stopCause) {
			try {
				lblMessage.setText(stopCause);
				Thread.sleep(100);
			} catch (InterruptedException ex) {
			}

			btnUpload.setEnabled(true);
			scanButton.setEnabled(true);
			menuItemRecoveryMotor.setEnabled(true);
			menuItemRecoveryDisplay.setEnabled(true);
			if (menuItemRecoveryMotor.isSelected()) {
				menuItemRecoveryMotor.setSelected(false);
				configureSteps();
			}

			// avvisa operatore ed esci
			JOptionPane.showMessageDialog(null, stopCause + Loader.messageBundle.getString("loader.ble.restart"), "Error", JOptionPane.ERROR_MESSAGE);

			startPinger();

			UPDATE_FINISHED_WITH_ERROR = true;
			UPDATE_FINISHED_BLE_APP = true;
			cancel(true);
		}

		@Override
		protected Void doInBackground() throws Exception {
			Thread.currentThread().setName(this.getClass().getName());
			String strBle = null;
			InputStream prg = null;
			String remoteBaseUrl;

			uploadProgressBar.setValue(0);

			// leggi il nuovo firmware del Ble Card richiedendolo al server
			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_2.ble"));
			overallProgressBar.setValue(currentStep);
			try {
				remoteBaseUrl = "/bin/" + Loader.folder + "/Ble/";
				prg = Utils.getInputStreamContent(remoteBaseUrl + "ble.uwc", Loader.offline);
				if (prg == null)
					throw new IOException("bin not found");
			} catch (IOException ex) {
				stopUpdate(Loader.messageBundle.getString("loader.ble.no_firmware"));
				return null;
			}

			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_3.ble"));
			overallProgressBar.setValue(currentStep);
			// convert .bin file to string
			String[] bleCodeSplitLine = null;
			try {
				StringBuilder strBuilder = new StringBuilder();
				while (true) {
					int i = prg.read();
					if (i == -1) {
						break;
					}
					// conver to hex
					strBuilder.append(String.format("%02x", i & 0xff));
				}
				strBle = strBuilder.toString();
				bleCodeSplitLine = Utils.splitString(strBle, 100);
			} catch (Exception ex) {
				stopUpdate(Loader.messageBundle.getString("loader.ble.error_prepare"));
				return null;
			}

			// apertura file, ogni packet, chiusura file
			uploadProgressBar.setMaximum(bleCodeSplitLine.length + 2);

			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_4.ble"));
			overallProgressBar.setValue(currentStep);
			// connect the ble-card
			try {
				stopPinger();

				Thread.sleep(500);
				boolean res;

				// set ble mode
				res = Serial.sendWriteVarString("mode_BT", "1");

				if (res == false) {
					stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 1");
					return null;
				}

				// enable ble uart mode
				res = Serial.sendWriteVarString("USB_Trough_BT", "1");

				if (res == false) {
					stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 2");
					return null;
				}

				Thread.sleep(100);

				try {
					Serial.closeConnection();
				} catch (Exception ex) {
				}

				Thread.sleep(7000);

				// now we need to wait the computer to detect the new serial
				// port
				boolean uploaded = false;
				int i = 0;
				do {
					if (Serial.isOpened()) {
						Thread.sleep(200);
						res = Serial.sendBleCommand("at\r\n");
						if (!res) {
							stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 4");
							return null;
						}

						currentStep++;
						lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_5.ble"));
						overallProgressBar.setValue(currentStep);

						// at&f *
						res = Serial.sendBleCommand("at&f *\r\n");
						if (!res) {
							stopUpdate(Loader.messageBundle.getString("loader.ble.error_erase"));
							return null;
						}

						currentStep++;
						lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_6.ble"));
						overallProgressBar.setValue(currentStep);

						uploadProgressBar.setString(Loader.messageBundle.getString("loader.ble_progress"));

						int uploadProgressCounter = 0;

						// at+fow "$autorun$"
						res = Serial.sendBleCommand("at+fow \"$autorun$\"\r\n");
						if (!res) {
							stopUpdate(Loader.messageBundle.getString("loader.ble.error_upload_open"));
							return null;
						}
						uploadProgressCounter++;
						uploadProgressBar.setValue(uploadProgressCounter);

						// upload packets
						for (int p = 0; p < bleCodeSplitLine.length; p++) {
							res = Serial.sendBleCommand("at+fwrh \"" + bleCodeSplitLine[p] + "\"\r\n");
							if (!res) {
								stopUpdate(Loader.messageBundle.getString("loader.ble.error_upload_upload"));
								return null;
							}

							uploadProgressCounter++;
							uploadProgressBar.setValue(uploadProgressCounter);
						}

						// close file
						res = Serial.sendBleCommand("at+fcl\r\n");
						if (!res) {
							stopUpdate(Loader.messageBundle.getString("loader.ble.error_upload_close"));
							return null;
						}
						uploadProgressCounter++;
						uploadProgressBar.setValue(uploadProgressCounter);

						uploaded = true;
						break;
					}

					Thread.sleep(1000);
					try {
						Serial.openConnection(lblSerialPort.getText(), 115200);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} while (++i <= 10);

				if (!uploaded) {
					stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 3");
					return null;
				}

			} catch (Exception ex) {
				stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 5");
				// ritorna un errore
				return null;
			}

			Thread.sleep(100);

			UPDATE_FINISHED_BLE_APP = true;

			return null;
		}
	}

	public class SerialBleAppUpdaterMTI extends SwingWorker<Void, Void> {

		private void stopUpdate(String stopCause) {
			try {
				lblMessage.setText(stopCause);
				Thread.sleep(100);
			} catch (InterruptedException ex) {
			}

			btnUpload.setEnabled(true);
			scanButton.setEnabled(true);
			menuItemRecoveryMotor.setEnabled(true);
			menuItemRecoveryDisplay.setEnabled(true);
			if (menuItemRecoveryMotor.isSelected()) {
				menuItemRecoveryMotor.setSelected(false);
				configureSteps();
			}

			// avvisa operatore ed esci
			JOptionPane.showMessageDialog(null, stopCause + Loader.messageBundle.getString("loader.ble.restart"), "Error", JOptionPane.ERROR_MESSAGE);

			startPinger();

			UPDATE_FINISHED_WITH_ERROR = true;
			UPDATE_FINISHED_BLE_APP = true;
			cancel(true);
		}

		@Override
		protected Void doInBackground() throws Exception {
			Thread.currentThread().setName(this.getClass().getName());
			String strBle = null;
			InputStream prg = null;
			String remoteBaseUrl;

			uploadProgressBar.setValue(0);

			// leggi il nuovo firmware del Ble Card richiedendolo al server
			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_2.ble"));
			overallProgressBar.setValue(currentStep);
			try {
				remoteBaseUrl = "/bin/" + Loader.folder + "/Ble/";
				prg = Utils.getInputStreamContent(remoteBaseUrl + "ble.uwc", Loader.offline);
				if (prg == null)
					throw new IOException("bin not found");
			} catch (IOException ex) {
				stopUpdate(Loader.messageBundle.getString("loader.ble.no_firmware"));
				return null;
			}

			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_3.ble"));
			overallProgressBar.setValue(currentStep);
			// convert .bin file to string
			String[] bleCodeSplitLine = null;
			try {
				StringBuilder strBuilder = new StringBuilder();
				while (true) {
					int i = prg.read();
					if (i == -1) {
						break;
					}
					// conver to hex
					strBuilder.append(String.format("%02x", i & 0xff));
				}
				strBle = strBuilder.toString();
				bleCodeSplitLine = Utils.splitString(strBle, 100);
			} catch (Exception ex) {
				stopUpdate(Loader.messageBundle.getString("loader.ble.error_prepare"));
				return null;
			}

			// apertura file, ogni packet, chiusura file
			uploadProgressBar.setMaximum(bleCodeSplitLine.length + 2);

			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_4.ble"));
			overallProgressBar.setValue(currentStep);
			// connect the ble-card
			try {
				stopPinger();

				Thread.sleep(500);
				boolean res;

				// set ble mode
				res = Serial.sendWriteVarString("mode_BT", "1");

				if (res == false) {
					stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 1");
					return null;
				}

				// enable ble uart mode
				res = Serial.sendWriteVarString("USB_Trough_BT", "1");

				if (res == false) {
					stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 2");
					return null;
				}

				Thread.sleep(100);

				try {
					Serial.closeConnection();
				} catch (Exception ex) {
				}

				Thread.sleep(7000);

				// now we need to wait the computer to detect the new serial
				// port
				boolean uploaded = false;
				int i = 0;
				do {
					if (Serial.isOpened()) {
						Thread.sleep(200);
						boolean bleReset = Serial.sendBleCommand("at\r\n");
						if (!bleReset) {
							stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 4");
							return null;
						}

						currentStep++;
						lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_5.ble"));
						overallProgressBar.setValue(currentStep);

						// at&f *
						bleReset = Serial.sendBleCommand("at&f *\r\n");
						if (!bleReset) {
							stopUpdate(Loader.messageBundle.getString("loader.ble.error_erase"));
							return null;
						}

						currentStep++;
						lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_6.ble"));
						overallProgressBar.setValue(currentStep);

						uploadProgressBar.setString(Loader.messageBundle.getString("loader.ble_progress"));

						int uploadProgressCounter = 0;

						// at+fow "$autorun$"
						bleReset = Serial.sendBleCommand("at+fow \"$autorun$\"\r\n");
						if (!bleReset) {
							stopUpdate(Loader.messageBundle.getString("loader.ble.error_upload_open"));
							return null;
						}
						uploadProgressCounter++;
						uploadProgressBar.setValue(uploadProgressCounter);

						// upload packets
						for (int p = 0; p < bleCodeSplitLine.length; p++) {
							bleReset = Serial.sendBleCommand("at+fwrh \"" + bleCodeSplitLine[p] + "\"\r\n");
							if (!bleReset) {
								stopUpdate(Loader.messageBundle.getString("loader.ble.error_upload_upload"));
								return null;
							}

							uploadProgressCounter++;
							uploadProgressBar.setValue(uploadProgressCounter);
						}

						// close file
						bleReset = Serial.sendBleCommand("at+fcl\r\n");
						if (!bleReset) {
							stopUpdate(Loader.messageBundle.getString("loader.ble.error_upload_close"));
							return null;
						}
						uploadProgressCounter++;
						uploadProgressBar.setValue(uploadProgressCounter);

						uploaded = true;
						break;
					}

					Thread.sleep(1000);
					try {
						Serial.openConnection(lblSerialPort.getText(), 115200);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} while (++i <= 10);

				if (!uploaded) {
					stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 3");
					return null;
				}

			} catch (Exception ex) {
				stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 5");
				// ritorna un errore
				return null;
			}

			Thread.sleep(100);

			UPDATE_FINISHED_BLE_APP = true;

			return null;
		}
	}

	public class SerialBleCoreUpdater extends SwingWorker<Void, Void> {

		private void stopUpdate(String stopCause) {
			try {
				lblMessage.setText(stopCause);
				Thread.sleep(100);
			} catch (InterruptedException ex) {
			}

			btnUpload.setEnabled(true);
			scanButton.setEnabled(true);
			menuItemRecoveryMotor.setEnabled(true);
			menuItemRecoveryDisplay.setEnabled(true);
			if (menuItemRecoveryMotor.isSelected()) {
				menuItemRecoveryMotor.setSelected(false);
				configureSteps();
			}

			// avvisa operatore ed esci
			JOptionPane.showMessageDialog(null, stopCause + Loader.messageBundle.getString("loader.ble.restart"), "Error", JOptionPane.ERROR_MESSAGE);

			startPinger();
			UPDATE_FINISHED_WITH_ERROR = true;
			UPDATE_FINISHED_BLE_CORE = true;
			cancel(true);
		}

		@Override
		protected Void doInBackground() throws Exception {
			Thread.currentThread().setName(this.getClass().getName());
			String userHome = "c:\\tmp";
			File directory = new File(userHome + "/Acme");
			if (!directory.exists()) {
				directory.mkdirs();
			}
			String exeFilename = "bleCoreUpdater.exe";
			String binFilename = "bleCore.uwf";

			String localBaseUrl = directory.getAbsolutePath();
			localBaseUrl = localBaseUrl.replace("\\", "/");
			if (!localBaseUrl.endsWith("/")) {
				localBaseUrl = localBaseUrl + "/";
			}

			String remoteBaseUrl = "/bin/" + Loader.folder + "/Ble/";

			// exe
			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_1.ble.core"));
			overallProgressBar.setValue(currentStep);
			InputStream prg = Utils.getInputStreamContent(remoteBaseUrl + exeFilename, Loader.offline);

			File targetExeFile = new File(localBaseUrl + exeFilename);
			Files.copy(prg, targetExeFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			prg.close();
			prg = null;

			// uwf
			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_2.ble.core"));
			overallProgressBar.setValue(currentStep);
			InputStream bin = Utils.getInputStreamContent(remoteBaseUrl + binFilename, Loader.offline);
			File targetBinFile = new File(localBaseUrl + binFilename);
			Files.copy(bin, targetBinFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			bin.close();
			bin = null;

			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_3.ble.core"));
			overallProgressBar.setValue(currentStep);
			// set ble variables

			// connect the ble-card
			stopPinger();

			Thread.sleep(500);

			Serial.sendWriteVarString("cd.btEnabled", "1");

			Thread.sleep(1500);

			Serial.sendWriteVarString("mode_BT", "1");

			Thread.sleep(100);

			Serial.sendWriteVarString("USB_Trough_BT", "1");

			Thread.sleep(100);

			// numero della porta COM scelta dall'utente
			String com = lblSerialPort.getText().toUpperCase();
			if (com.startsWith("COM"))
				com = com.substring(3);

			Path currentRelativePath = Paths.get(localBaseUrl);
			String absolutePath = currentRelativePath.toAbsolutePath().toString();

			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_4.ble.core"));
			overallProgressBar.setValue(currentStep);

			Thread.sleep(5000);

			int exitCode = Utils.executeProcessWindows(new String[] { "cmd.exe", "/c", absolutePath + "\\" + exeFilename, "TGT=BL65X", "UWF=" + absolutePath + "\\" + binFilename, "COM=" + com, "ACCEPT", "AUTOMODE", "AUTOEXIT" });

			// Esegui una pulizia dei file
			File file = new File(absolutePath + "\\" + binFilename);
			file.delete();
			file = new File(absolutePath + "\\" + exeFilename);
			file.delete();
			file = new File(absolutePath + "\\");
			file.delete(); // se dir non vuota non cancella nulla

			if (exitCode != 0) {
				stopUpdate("ERROR CODE = " + exitCode + "\n");
				return null;
			} else {
				Thread.sleep(500);
				currentStep++;
				lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_5.ble.core"));
				overallProgressBar.setValue(currentStep);
			}

			stopPinger();

			Thread.sleep(5000);

			Thread.sleep(500);
			waitRestart();

			Thread.sleep(1000);

			try {
				Serial.closeConnection();
			} catch (Exception ex) {
			}
			firmwareDetected = false;

			// rileva firmy
			startPinger();
			firmwareRetry = 60;
			do {
				if (firmwareDetected) {
					UPDATE_FINISHED_BLE_CORE = true;
					return null;
				}

				Thread.sleep(1000);
			} while (--firmwareRetry > 0);

			stopUpdate(Loader.messageBundle.getString("loader.update.bike"));
			return null;
		}
	}

}
