package it.sirius.ui;

import it.sirius.Loader;
import it.sirius.console.Commands;
import it.sirius.console.DataPacket;
import it.sirius.console.Serial;
import it.sirius.hardware.frames.DisplayPacket;
import it.sirius.utils.Utils;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

@SuppressWarnings("serial")
public class LoaderForm extends JFrame implements ActionListener {
	private boolean						first						= true;
	private boolean						UPDATE_FINISHED_DISPLAY		= false;
	private boolean						UPDATE_FINISHED_WITH_ERROR	= false;

	public static int					DISPLAY_TYPE				= -1;
	public static int					DISPLAY_FAMILY				= -1;
	
	private static boolean				IS_MTI			= false;

	private JLabel						lblMessage;
	private JLabel						lblCurrentStep;
	private JButton						scanButton;
	private JProgressBar				overallProgressBar;
	private JProgressBar				uploadProgressBar;
	private JLabel						lblMotorLocal;
	private JLabel						lblDisplayLocal;
	private JButton						btnUpload;
	private int							currentStep;
	private JCheckBoxMenuItem			menuItemRecoveryMotor;
	private JCheckBoxMenuItem			menuItemRecoveryDisplay;
	private ChangeLogForm				changeLogForm;
	
	public class SerialDisplayUpdater extends SwingWorker<Void, Void> {
		@Override
		protected Void doInBackground() throws Exception {
			Thread.currentThread().setName(this.getClass().getName());
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			
			boolean first = true;
			DataPacket sp;
			String res;

			boolean eraseError = false;
			
			uploadProgressBar.setValue(0);
			ArrayList<DisplayPacket> packetList = new ArrayList<DisplayPacket>();


			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_2.display"));
			overallProgressBar.setValue(currentStep);

			
			int dataSize = 512;

			InputStream binStream = null;
			int binSize = 0;
			try {
				String displayFilename = "display.bin";
				if(DISPLAY_FAMILY >= 2) {
					displayFilename = "displayV"+DISPLAY_FAMILY+".bin";
				}
				
				int displayVersionNumber = Utils.cleanVersion(lblDisplayLocal.getText());
				// For display type 2 these version ranges override the family-based file name,
				// e.g. version 25000 selects displayV3.bin even when the family is 2 or more.
				if(DISPLAY_TYPE == 2 && displayVersionNumber >= 20000 && displayVersionNumber < 30000) {
					displayFilename = "displayV3.bin";
				} else if(DISPLAY_TYPE == 2 && displayVersionNumber >= 50000 && displayVersionNumber < 60000) {
					displayFilename = "displayV7.bin";
				}
				
				String remoteUrl = null;
				
				if(isMTI()) {
					remoteUrl = "/bin/"+Loader.folder+"/MTI/Display/"+displayFilename;
				} else {
					remoteUrl = "/bin/"+Loader.folder+"/DisplayCD/"+displayFilename;
				}
				
				binStream = Utils.getInputStreamContent(remoteUrl, Loader.offline);
				if(binStream == null) {
					throw new IOException("bin not found");
				}
				// available() is taken as the whole image size and sent in the start packet; it is
				// read before any bytes are consumed.
				binSize = binStream.available();

				byte data[] = new byte[dataSize];
				byte packetNumber = 0;
				byte invertedPacketNumber;
				int byteRead;
				int fileReadCount;

				// Frame length depends on the display version and, outside MTI, on the motor
				// version: display 50000+ with MTI or motor 30000+ uses 248, everything else uses
				// 32.
				short frameLength;
				if (Utils.cleanVersion(lblDisplayLocal.getText()) >= 50000) {
					if(IS_MTI) {
						frameLength = 248;
					} else {
						String tmp = lblMotorLocal.getText();
						int stringVal = Utils.cleanVersion(tmp);
						if(stringVal >= 30000) {
							frameLength = 248;
						} else {
							frameLength = 32;
						}
					}
				} else {
					frameLength = 32;
				}

				do {
					fileReadCount = 0;
					for (int i = 0; i < data.length; i++) {
						try {
							byteRead = binStream.read();
							if (byteRead == -1) {
								break;
							} else {
								data[i] = (byte) byteRead;
								fileReadCount++;
							}
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}

					// Pad the last block with zeros
					if (fileReadCount != dataSize) {
						for (int i = fileReadCount; i < dataSize; i++) {
							data[i] = (byte) 0;
						}
					}

					packetNumber++;
					// packetNumber is a signed byte, so it can never exceed 255 and this branch
					// never runs; the counter wraps from 127 to -128 through the cast arithmetic
					// instead.
					if (packetNumber > 255)
						packetNumber -= 256;
					// The receiver gets the packet number together with its complement, e.g.
					// number 3 is sent with 252, so it can check both fields against each other.
					invertedPacketNumber = (byte) (255 - packetNumber);
					packetList.add(new DisplayPacket((byte) 67, Commands.createUploadRunPacket(data, packetNumber, invertedPacketNumber), frameLength));

				} while (dataSize == fileReadCount);

			} catch (IOException ioe) {
				stopUpdate(Loader.messageBundle.getString("loader.display.no_firmware"));
				return null;
			}
			
			Locale locale = Locale.getDefault();
			String contentUrl = "/bin/"+Loader.folder+"/DisplayCD/CHANGELOG/changelog_"+Locale.forLanguageTag(locale.toLanguageTag())+".txt";
			String defaultUrl = "/bin/"+Loader.folder+"/DisplayCD/CHANGELOG/changelog.txt";
			int displayVersionNumber = Utils.cleanVersion(lblDisplayLocal.getText());
			if(DISPLAY_TYPE == 2 && displayVersionNumber >= 20000 && displayVersionNumber < 30000) {
				contentUrl = "/bin/"+Loader.folder+"/DisplayCD/CHANGELOG/changelogV3_"+Locale.forLanguageTag(locale.toLanguageTag())+".txt";
				defaultUrl = "/bin/"+Loader.folder+"/DisplayCD/CHANGELOG/changelogV3.txt";
			} else if(DISPLAY_TYPE == 2 && displayVersionNumber >= 50000 && displayVersionNumber < 60000) {
				contentUrl = "/bin/"+Loader.folder+"/DisplayCD/CHANGELOG/changelogV7_"+Locale.forLanguageTag(locale.toLanguageTag())+".txt";
				defaultUrl = "/bin/"+Loader.folder+"/DisplayCD/CHANGELOG/changelogV7.txt";
			} else if(DISPLAY_FAMILY >= 2) {
				contentUrl = "/bin/"+Loader.folder+"/DisplayCD/CHANGELOG/changelogV"+DISPLAY_FAMILY+"_"+Locale.forLanguageTag(locale.toLanguageTag())+".txt";
				defaultUrl = "/bin/"+Loader.folder+"/DisplayCD/CHANGELOG/changelogV"+DISPLAY_FAMILY+".txt";
			}
			
			// MTI overrides every other changelog choice and always uses the family number, even
			// when it is still -1.
			if(isMTI()) {
				contentUrl = "/bin/"+Loader.folder+"/MTI/Display/CHANGELOG/changelogV"+DISPLAY_FAMILY+"_"+Locale.forLanguageTag(locale.toLanguageTag())+".txt";
				defaultUrl = "/bin/"+Loader.folder+"/MTI/Display/CHANGELOG/changelogV"+DISPLAY_FAMILY+".txt";
			}
			
			changeLogForm.showContent(contentUrl, defaultUrl);

			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_3.display"));
			overallProgressBar.setValue(currentStep);
			
			// Only families 2 and up check the battery; with battery type 3 the code polls
			// readiness every 100 ms, up to 10 s, sending a dummy request each time it reads 0. A
			// parse or serial failure also counts as 100 ms, so the loop still ends.
			if(DISPLAY_FAMILY >= 2) {
				int PoliniBattery = getPoliniBattery();
				if(PoliniBattery == 3) {
					// Wait up to 10 seconds for the battery to become ready
					int waitTime = 0;
					while(waitTime < 10000) {
						try {
							String tmp = getGwBatteryReady();
							int sm = Integer.parseInt(tmp);
							if(sm == 0) {
								Serial.sendWriteVarString("gwSendDummy", "1");
								sp = Serial.getSerialResponse((byte) 2, 200L);
								waitTime += 100;
								Thread.sleep(100);
							} else {
								break;
							}
						} catch (Exception e) {
							waitTime += 100;
							Thread.sleep(100);
						}
					}
				}
			}
			
			Serial.sendDisplayReboot();
			int page = -1;

			uploadProgressBar.setString(Loader.messageBundle.getString("loader.display.erase"));
			// The counter resets after each erase response, so it only limits calls in a row that
			// neither return null nor break; a null response always ends the loop.
			int count = 10;

			while (true) {
				if (--count < 0) {
					stopUpdate(Loader.messageBundle.getString("loader.display.erase_error"));
					return null;
				}
				sp = Serial.getSerialResponse((byte) 64, 6000L);
				if (sp == null) {
					// A timeout is only accepted as the end of erasing once the reported page
					// count has been reached; any earlier silence is an erase error.
					if (uploadProgressBar.getMaximum() > 0 && page >= uploadProgressBar.getMaximum()) {
						// ok
					} else {
						eraseError = true;
					}
					break;
				} else {
					count = 10;
					res = new String(sp.data);
					res = res.trim();
					// A reply that is not a plain integer throws here and aborts the worker.
					page = Integer.parseInt(res);

					// The first response carries the number of pages to erase
					if (first) {
						uploadProgressBar.setMaximum(page);
						first = false;
						continue;
					} else {
						page++;
						uploadProgressBar.setValue(page);
					}
					
					if(page >= uploadProgressBar.getMaximum()) {
						break;
					}
				}
			}
			
			if(eraseError) {
				stopUpdate(Loader.messageBundle.getString("loader.display.erase_error"));
				return null;
			}

			Thread.sleep(300);

			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_4.display"));
			overallProgressBar.setValue(currentStep);
			Serial.sendDisplayUpdateReady();

			sp = Serial.getSerialResponse((byte) 65, 15000L);
			if (sp == null) {
				stopUpdate(Loader.messageBundle.getString("loader.display.prepare_error_1"));
				return null;
			} else {
				res = new String(sp.data);
				res = res.trim();
				// The display must answer exactly "C" (after trimming) to show it is ready for the
				// start packet.
				if (res.equals("C") == false) {
					stopUpdate(Loader.messageBundle.getString("loader.display.prepare_error_2"));
					return null;
				}
			}

			Thread.sleep(500);

			DisplayPacket dp = new DisplayPacket((byte) 66, Commands.createUploadStartPacket(dataSize, binSize), (short) 32);
			if (sendConsoleFrames(dp, (byte) 66) == false) {
				stopUpdate(Loader.messageBundle.getString("loader.display.prepare_error_3"));
				return null;
			}

			// The start packet must be acknowledged first with "6" and then with "C", in that
			// order.
			if (checkDisplayResponse((byte) 66, "6") == false) {
				stopUpdate(Loader.messageBundle.getString("loader.display.prepare_error_4"));
				return null;
			}

			if (checkDisplayResponse((byte) 66, "C") == false) {
				stopUpdate(Loader.messageBundle.getString("loader.display.prepare_error_5"));
				return null;
			}

			Thread.sleep(100);

			uploadProgressBar.setMaximum(packetList.size());
			uploadProgressBar.setValue(0);

			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_5.display"));
			overallProgressBar.setValue(currentStep);

			// PACKET UPLOADING
			for (int i = 0; i < packetList.size(); i++) {
				// The receive buffer indexes are cleared before each frame so that the
				// acknowledgement check only sees the reply to this packet.
				Serial.rxIn = 0;
				Serial.rxOut = 0;

				if (sendConsoleFrames(packetList.get(i), (byte) 67) == false) {
					// Error
					stopUpdate(Loader.messageBundle.getString("loader.display.upload_error"));
					return null;
				}

				if (checkDisplayResponse((byte) 67, "6") == false) {
					stopUpdate(Loader.messageBundle.getString("loader.display.upload_error"));
					return null;
				}

				uploadProgressBar.setValue(i + 1);
			}

			Serial.rxIn = 0;
			Serial.rxOut = 0;
			Serial.sendDisplayUpdateEOT();

			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_6.display"));
			overallProgressBar.setValue(currentStep);
			Serial.rxIn = 0;
			Serial.rxOut = 0;
			Serial.sendDisplayUdpateEnd();

			if (checkDisplayResponse((byte) 70, "END") == false) {
				stopUpdate(Loader.messageBundle.getString("loader.display.restart_error"));
				return null;
			}

			Thread.sleep(100);
			
			startPinger();


			UPDATE_FINISHED_DISPLAY = true;
			return null;
		}
		
		/**
		 * Restores the controls and the pinger, marks the update as finished with error, then
		 * cancels this worker. Every failure path calls it and then returns null.
		 */
		private void stopUpdate(final String stopCause) {
			try {
				lblMessage.setText(stopCause);
				Thread.sleep(100);
			} catch (InterruptedException e1) {
			}
			btnUpload.setEnabled(true);
			scanButton.setEnabled(true);
			menuItemRecoveryMotor.setEnabled(true);
			menuItemRecoveryDisplay.setEnabled(true);

			// When motor recovery was selected it is turned off and the step list is rebuilt.
			if (menuItemRecoveryMotor.isSelected()) {
				menuItemRecoveryMotor.setSelected(false);
				configureSteps();
			}

			startPinger();

			UPDATE_FINISHED_WITH_ERROR = true;
			UPDATE_FINISHED_DISPLAY = true;

			// Cancelling interrupts the worker thread, because true is passed.
			cancel(true);
		}
	}
}
