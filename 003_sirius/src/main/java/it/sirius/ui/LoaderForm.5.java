package it.sirius.ui;

import it.sirius.Loader;
import it.sirius.console.Serial;
import it.sirius.hardware.CheckSumException;
import it.sirius.hardware.Header;
import it.sirius.hardware.MicroDescriptor;
import it.sirius.hardware.MicroLoader;
import it.sirius.utils.Utils;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class LoaderForm extends JFrame implements ActionListener {

	private boolean UPDATE_FINISHED_MOTOR = false;

	private boolean UPDATE_FINISHED_WITH_ERROR = false;

	private boolean SKIP_CHECK_VERSION = false;
	public static int DISPLAY_TYPE = -1;
	public static int MOTOR_TYPE = -1;

	public static String BIOS_BOARD = null;

	public static boolean firmwareDetected = false;

	public static String fwVer = null;

	private JLabel lblMessage;

	private JLabel lblSerialPort;

	private JLabel lblCurrentStep;

	private JButton scanButton;

	private JProgressBar overallProgressBar;

	private JProgressBar uploadProgressBar;

	private JButton btnUpload;

	private int currentStep;

	private SerialDatabaseStringWriter databaseWorker;

	private MicroLoader ml;

	private int firmwareRetry = 150;

	private JCheckBoxMenuItem menuItemRecoveryMotor;

	private JCheckBoxMenuItem menuItemRecoveryDisplay;

	private ChangeLogForm changeLogForm;

	private class SerialHardwarePinger extends SwingWorker<Void, Void> {
		
	    /**
	     * Accepts only cleaned version numbers in [40000, 50000) or [28100, 30000); for example
	     * 28100 and 49999 pass, while 30000 and 50000 do not.
	     */
	    private boolean canSwitchFromUartToCAN(String version) {
	      int versionNumber = Utils.cleanVersion(version);
	      if ((versionNumber >= 40000 && versionNumber < 50000) || (versionNumber >= 28100 && versionNumber < 30000))
	        return true; 
	      return false;
	    }
	}

	public class SerialMotorUpdater extends SwingWorker<Void, Void> {

		/**
		 * Shared exit for every failed step. It restores the controls, clears recovery mode, marks
		 * the update as finished with error, closes the port, resumes pinging and then cancels
		 * this worker.
		 */
		private void stopUpdate(String stopCause) {
			try {
				lblMessage.setText(stopCause);
				// Short pause after showing the cause, before the modal dialog below blocks.
				Thread.sleep(100);
			} catch (InterruptedException interruptedException) {
			}
			btnUpload.setEnabled(true);
			scanButton.setEnabled(true);
			menuItemRecoveryMotor.setEnabled(true);
			menuItemRecoveryDisplay.setEnabled(true);
			if (menuItemRecoveryMotor.isSelected()) {
				menuItemRecoveryMotor.setSelected(false);
				// Leaving recovery mode changes the step list, so the steps are rebuilt.
				configureSteps();
			}
			JOptionPane.showMessageDialog(null, stopCause, "Error", 0);
			SKIP_CHECK_VERSION = false;
			UPDATE_FINISHED_WITH_ERROR = true;
			UPDATE_FINISHED_MOTOR = true;
			try {
				// The port may already be closed; any failure here is ignored so the pinger still
				// restarts.
				Serial.closeConnection();
			} catch (Exception exception) {
			}
			startPinger();
			cancel(true);
		}

		@Override
		protected Void doInBackground() throws Exception {
			Thread.currentThread().setName(getClass().getName());
			InputStream parametersInput = null;
			// Set before the pinger is stopped, so version checks stay off for the whole update;
			// every exit path clears it again.
			SKIP_CHECK_VERSION = true;
			btnUpload.setEnabled(false);
			scanButton.setEnabled(false);
			menuItemRecoveryMotor.setEnabled(false);
			menuItemRecoveryDisplay.setEnabled(false);

			// The pinger is stopped so it and the upload do not both use the serial port.
			stopPinger();

			Thread.sleep(1000L);
			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_2"));
			overallProgressBar.setValue(currentStep);
			try {
				String remoteUrl = null;
				String rulesUrl = null;
				// The first else pairs with the recovery check and the second with the MTI check.
				// MTI always uses the MTI folder, whatever the recovery selection.
				if (!isMTI())
				if (!menuItemRecoveryMotor.isSelected()) {
					remoteUrl = new StringBuilder().append("/bin/").append(Loader.folder).append("/").append(LoaderForm.BIOS_BOARD).append("_").append(DISPLAY_TYPE).append("/micro_XMC4400.bin").toString();
					rulesUrl = new StringBuilder().append("/bin/").append(Loader.folder).append("/").append(LoaderForm.BIOS_BOARD).append("_").append(DISPLAY_TYPE).append("/rules.properties").toString();
				} else {
					remoteUrl = new StringBuilder().append("/bin/RM/").append(LoaderForm.BIOS_BOARD).append("/rm_micro_XMC4400.bin").toString();
					rulesUrl = new StringBuilder().append("/bin/RM/").append(LoaderForm.BIOS_BOARD).append("/rules.properties").toString();
				}
				else {
					remoteUrl = new StringBuilder().append("/bin/").append(Loader.folder).append("/MTI/Mot/").append("micro_XMC4400.bin").toString();
					rulesUrl = new StringBuilder().append("/bin/").append(Loader.folder).append("/MTI/Mot/").append("rules.properties").toString();
				}

				// A missing binary or rules file becomes an IOException, so both report "no
				// firmware".
				InputStream binStream = Utils.getInputStreamContent(remoteUrl, Loader.offline);
				if (binStream == null)
					throw new IOException("bin not found");
				InputStream rulesStream = Utils.getInputStreamContent(rulesUrl, Loader.offline);
				if (rulesStream == null)
					throw new IOException("rules not found");
				ml = new MicroLoader(binStream);
				ml.loadRules(rulesStream);
			} catch (IOException ioe) {
				stopUpdate(Loader.messageBundle.getString("loader.update.no_firmware"));
				return null;
			} catch (CheckSumException cse) {
				stopUpdate(Loader.messageBundle.getString("loader.update.wrong_checksum"));
				return null;
			}

			Locale.getDefault();
			// The locale changelog is tried first, with changelog.txt as the fallback.
			String changeLogName = new StringBuilder().append("changelog_").append(Locale.forLanguageTag(Locale.getDefault().toLanguageTag())).append(".txt").toString();
			String contentUrl = null;
			String defaultUrl = null;
			if (menuItemRecoveryMotor.isSelected()) {
				contentUrl = new StringBuilder().append("/bin/RM/").append(LoaderForm.BIOS_BOARD).append("/CHANGELOG/").append(changeLogName).toString();
				defaultUrl = new StringBuilder().append("/bin/RM/").append(LoaderForm.BIOS_BOARD).append("/CHANGELOG/").append("changelog.txt").toString();
			} else {
				contentUrl = new StringBuilder().append("/bin/").append(Loader.folder).append("/").append(LoaderForm.BIOS_BOARD).append("_").append(DISPLAY_TYPE)
						.append("/CHANGELOG/").append(changeLogName).toString();
				defaultUrl = new StringBuilder().append("/bin/").append(Loader.folder).append("/").append(LoaderForm.BIOS_BOARD).append("_").append(DISPLAY_TYPE)
						.append("/CHANGELOG/").append("changelog.txt").toString();
			}
			changeLogForm.showContent(contentUrl, defaultUrl);
			String url = null;
			if (!menuItemRecoveryMotor.isSelected()) {
				currentStep++;
				lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_3"));
				overallProgressBar.setValue(currentStep);
				if (isMTI())
					url = new StringBuilder().append("/bin/").append(Loader.folder).append("/MTI/Mot/parameters").append(MOTOR_TYPE).append(".bin").toString();
				else
					url = new StringBuilder().append("/bin/").append(Loader.folder).append("/").append(LoaderForm.BIOS_BOARD).append("_").append(DISPLAY_TYPE).append("/parameters")
							.append(MOTOR_TYPE).append(DISPLAY_TYPE).append(".bin").toString();
				parametersInput = Utils.getInputStreamContent(url, Loader.offline);
				if (parametersInput == null) {
					stopUpdate(Loader.messageBundle.getString("loader.update.file_not_found"));
					return null;
				}
			} else {
				// only the MRC1 board has a recovery parameters file
				switch (LoaderForm.BIOS_BOARD.hashCode()) {
				case 2374835:
					if (LoaderForm.BIOS_BOARD.equals("MRC1")) {
						currentStep++;
						lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_3"));
						overallProgressBar.setValue(currentStep);

						url = new StringBuilder().append("/bin/RM/").append(LoaderForm.BIOS_BOARD).append("/recovery.bin").toString();
						parametersInput = Utils.getInputStreamContent(url, Loader.offline);
						if (parametersInput == null) {
							stopUpdate(Loader.messageBundle.getString("loader.update.file_not_found"));
							return null;
						}
					}
					break;
				}
			}
			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_4"));
			overallProgressBar.setValue(currentStep);
			Header h = null;
			// Up to five probes, 200 ms apart. Exceptions are printed and count as a failed try.
			for (int checkRetry = 0; checkRetry < 5; checkRetry++) {
				try {
					Thread.sleep(200L);
					h = ml.checkForHardare();
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				if (h != null) {
					break;
				}
			}
			if (h == null) {
				// Before reporting no hardware, the port is opened and closed once more, leaving
				// it released.
				Serial.closeConnection();
				Thread.sleep(100L);
				Serial.openConnection(lblSerialPort.getText(), 115200);
				Thread.sleep(500L);
				Serial.closeConnection();
				Thread.sleep(100L);
				stopUpdate(Loader.messageBundle.getString("loader.update.no_hardware"));
				return null;
			}

			if (menuItemRecoveryMotor.isSelected()) {
				uploadProgressBar.setString(Loader.messageBundle.getString("loader.update.uploading_recovery"));
			} else {
				uploadProgressBar.setString(Loader.messageBundle.getString("loader.update.uploading_firmware"));
			}
			MicroDescriptor md = ml.getMicroDescriptor(h.getMicroVersion());
			String msg = "";
			if (md == null) {
				stopUpdate(Loader.messageBundle.getString("loader.update.no_firmware"));
				return null;
			}
			if (ml.checkRules(h)) {
				uploadProgressBar.setValue(0);
				uploadProgressBar.setMaximum(md.getDataSerial().size());
				msg = ml.serialUpdateFirmwareBios(md, this);
			} else {
				msg = Loader.messageBundle.getString("loader.update.firmware_not_valid");

			}

			firmwareDetected = false;
			uploadProgressBar.setValue(0);
			Thread.sleep(1000L);

			// Success is detected by comparing against the localized success text, so the updater
			// must return exactly that bundle string.
			if (!msg.equals(Loader.messageBundle.getString("loader.update.success"))) {
				stopUpdate(msg);
				return null;
			}

			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_5"));
			overallProgressBar.setValue(currentStep);

			// The jump flag is set before the jump, and each command is followed by a purge and a
			// pause so stale replies are not read as firmware answers.
			Serial.sendSetJumpFlag((byte) 1);

			Serial.purge();
			Thread.sleep(500L);

			Serial.sendJumpToApplication();
			Serial.purge();
			Thread.sleep(500L);
			try {
				Serial.closeConnection();
				Thread.sleep(500L);
			} catch (Exception exception) {
			}
			// From here the pinger, not this worker, detects the new firmware by setting
			// firmwareDetected.
			startPinger();

			Thread.sleep(100L);

			// 400 polls of 100 ms give about 40 s for the first wait. After each timeout the port
			// is cycled and the wait is 100 polls, about 10 s. The loop only leaves through
			// detection or an exception while reopening the port.
			firmwareRetry = 400;
			while (!firmwareDetected) {
				Thread.sleep(100L);
				firmwareRetry--;
				if (firmwareRetry <= 0)
					try {
						stopPinger();
						Serial.closeConnection();
						Thread.sleep(1000L);
						Serial.openConnection(lblSerialPort.getText(), 115200);
						Serial.closeConnection();
						startPinger();
						firmwareRetry = 100;
					} catch (Exception exception) {
						stopUpdate(Loader.messageBundle.getString("loader.update.bike"));
						return null;
					}
			}
			int count;
			// Waits up to 50 × 100 ms = 5 s for the pinger to report a firmware version.
			for (count = 50; count > 0; count--) {
				Thread.sleep(100L);
				if (fwVer != null)
					break;
			}
			if (count <= 0) {
				stopUpdate(Loader.messageBundle.getString("loader.update.bike"));
				return null;
			}

			// The pinger stops again before the parameter writer takes over the port.
			stopPinger();
			SKIP_CHECK_VERSION = false;
			if (!menuItemRecoveryMotor.isSelected()) {
				currentStep++;
				// Two increments here, because this path advances past one step that has no work
				// of its own.
				currentStep++;
				lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_6"));
				overallProgressBar.setValue(currentStep);
				uploadProgressBar.setValue(0);

				uploadProgressBar.setString(Loader.messageBundle.getString("loader.update.uploading_parameters"));
				databaseWorker = new SerialDatabaseStringWriter(parametersInput);
				databaseWorker.execute();
			} else {
				boolean enableParameters = false;
				switch (LoaderForm.BIOS_BOARD.hashCode()) {
				case 2374835:
					if (LoaderForm.BIOS_BOARD.equals("MRC1")) {
						enableParameters = true;
					}
					break;
				}
				if (enableParameters) {
					currentStep++;
					lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_5"));
					overallProgressBar.setValue(currentStep);

					uploadProgressBar.setValue(0);
					databaseWorker = new SerialDatabaseStringWriter(parametersInput);
					databaseWorker.execute();
				} else {
					// Recovery without parameters: controls are briefly restored and the pinger
					// restarted, then locked again, and a normal motor update is chained right
					// after.
					btnUpload.setEnabled(true);
					scanButton.setEnabled(true);
					menuItemRecoveryMotor.setEnabled(true);

					if (menuItemRecoveryMotor.isSelected()) {
						menuItemRecoveryMotor.setSelected(false);
						configureSteps();
					}
					menuItemRecoveryDisplay.setEnabled(true);
					Thread.sleep(25L);
					startPinger();
					Thread.sleep(500L);
					btnUpload.setEnabled(false);
					scanButton.setEnabled(false);
					menuItemRecoveryMotor.setEnabled(false);
					menuItemRecoveryDisplay.setEnabled(false);
					serialMotorUpdate();
				}
			}
			return null;
		}

		/**
		 * Called back by the firmware upload to move the upload bar; the values are counted
		 * against the serial data size set as the maximum.
		 */
		public void printMessage(int value) {
			uploadProgressBar.setValue(value);
		}
	}
}
