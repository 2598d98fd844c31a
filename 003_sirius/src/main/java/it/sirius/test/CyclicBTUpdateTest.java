package it.sirius.test;

import it.sirius.Loader;
import it.sirius.console.DataPacket;
import it.sirius.console.Serial;
import it.sirius.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import jssc.SerialPort;
import jssc.SerialPortList;

/*
 * Classe di test ciclico, in grado di aggiornare ripetutamente il firmware bluetooth del display, tramite software mcumgr.
 * L'esito di ogni iterazione viene scritto nel file log.txt.
 * Ad ogni iterazione scarichiamo i due file di update e li salviamo in c:\tmp\Polini
 */
public class CyclicBTUpdateTest {

	private static String exeFilename;   //nome exe
	private static String binFilename;  //nome bin

	private static String userHome;

	private static String localBaseUrl;

	private static String getRemoteBaseUrl() {
		return "/bin/" + Loader.folder +  "/MTI/Ble/";
	}

	/**
	 * Iterations run from 2 to iters, so iters below 2 does nothing and the first pass uses the
	 * recovery files. log.txt is overwritten on each call, and any exception stops all remaining
	 * iterations.
	 */
	public static void cyclicBTUpdate(String portName, int iters) {
	    try (BufferedWriter writer = new BufferedWriter(new FileWriter("log.txt"))) {
		    for (int i = 2; i <= iters; i++) {
		    	String logMessage="";
		        // Must run before initFile, which builds the remote path from Loader.folder.
		        selectFirmwareForIteration(i);

		        // Creo la sottocartella Polini in tmp
		        userHome = "c:\\tmp";
		        File directory = new File(userHome + "/Polini");

		        if (!directory.exists()) {
		            directory.mkdirs();  // Crea la directory e tutte le sottocartelle necessarie
		        }
		        
		        
		        // Forward slashes and a trailing slash are needed because initFile appends the
		        // file name directly.
		        CyclicBTUpdateTest.localBaseUrl = directory.getAbsolutePath().replace("\\", "/");
				if (!CyclicBTUpdateTest.localBaseUrl.endsWith("/")) {
					CyclicBTUpdateTest.localBaseUrl = CyclicBTUpdateTest.localBaseUrl + "/";
				}
		        
		        //Inizalizzo i file di aggiornamento
		        initFile(exeFilename);
				initFile(binFilename);

				//Il display, ad ogni nuovo update, ha il BT disabilitato, quindi devo abilitarlo
				Serial.sendWriteVarString("cd.btEnabled", "1");
				
				Thread.sleep(1500);
				// Replies to the variable writes are read only to consume them; their content is
				// not checked.
				DataPacket sp = Serial.getSerialResponse((byte) 0x17, 500);
				
				//Imposto mode_BT a 0
				Serial.sendWriteVarString("mode_BT", "0");
				
				sp = Serial.getSerialResponse((byte) 0x17, 500);
				Thread.sleep(100);
				
				//Abilito l'aggiornamento del firmware
				Serial.sendWriteVarString("USB_Trough_BT", "1");
				
				sp = Serial.getSerialResponse((byte) 0x17, 500);
				Thread.sleep(1000);
				/*---------------------------------------------------------------------*/

				//Esegue aggiornamento
				//estrapoliamo solo il numero
				String com = portName.toUpperCase();
				// Keeps only the port number, since the command line adds the "COM" prefix again.
				if (com.startsWith("COM")) {
					com = com.substring(3);
				}

				Path currentRelativePath = Paths.get(localBaseUrl);
				String absolutePath = currentRelativePath.toAbsolutePath().toString();
				
				//Stringa comando
				Thread.sleep(5000);
				String[] cmdCli = {"cmd.exe", "/c", absolutePath+"\\" + exeFilename, "-v", "-d", "COM"+com, "upload", absolutePath+"\\"+ binFilename};

				//Chiudo la seriale prima di eseguire il comando
				if (Serial.isOpened()) {
					// The external tool opens the same COM port, so this connection is released
					// first.
					Serial.purge();
					Serial.close();
					Thread.sleep(1000); //attendo chiusura
				}
				
				//eseguo il comando
				Utils.executeProcessWindows(cmdCli, new String[] {"[DEBUG]", "[INFO]"});

				//attendo riavvio display
				while (!Arrays.asList(SerialPortList.getPortNames()).contains(portName.toUpperCase())) {
					// Polls every 500 ms, with no upper limit, until the display's port is listed
					// again.
					Thread.sleep(500);
				}

				// An extra 90 s after the port reappears, before reopening it at 115200 baud.
				Thread.sleep(90_000);
				Serial.openConnection(portName, SerialPort.BAUDRATE_115200);
				Serial.purge();
		
				//ora attendo 5 secondi
				Thread.sleep(5000);

				Serial.sendWriteVarString("USB_Trough_BT", "0");
				sp = Serial.getSerialResponse((byte) 0x17, 500);

				//ENTRO NEL COMANDO E LEGGO IL BTENABLED(il display deve avere il BT abilitato, aggiornando)
				//Verifico che sia pronto
				boolean ready = false;
				int wait = 0;
				// At most 30 queries; the run goes on whether or not a reply came.
				while (!ready && wait < 30) {
					Serial.sendReadVarString("cd.btEnabled");
					Thread.sleep(500);
					
					DataPacket test = Serial.getSerialResponse((byte) 0x16, 500);
					if (test != null) {
						ready = true;
					}
					wait++;
				}

			    String version = readBtFwVer();

			    
			     //Cancellazione cartella
				File f = new File(absolutePath+"\\" + binFilename);
				f.delete();
				
				f = new File(absolutePath+"\\" + exeFilename);
				f.delete();
				
				// Deleting the folder succeeds only if nothing else is left in it.
				f = new File(absolutePath+"\\");
				f.delete();
				
			    
			    // A null version means no reading after 20 tries, and it is logged as "Riavvio".
			    logMessage = "Iterazione: " + i + " versione: " + (version != null ? version : "Riavvio");
				System.out.println("LOG: " + logMessage);
				
				writer.write(logMessage);
				writer.newLine();
				writer.flush();

			    System.out.println("Porta aperta dopo aggiornamento? " + Serial.isOpened());
		    }
	    }catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	/**
	 * 
	 * @return la versione del firmware Bluetooth oppure null se non disponibile
	 * dalla risposta viene eliminato il nome della variabile e rimossi gli spazi, poi convertita in maiuscolo
	 * @throws InterruptedException
	 * @throws Exception
	 */
	private static String readBtFwVer() throws InterruptedException, Exception {
	    System.out.println("LETTURA BTFWVER");
	    Thread.sleep(500);
	    
	    String version = null;
	    
	    // Up to 20 queries; each waits 500 ms before reading and 300 ms more after a failed try.
	    for (int tentativi = 0; tentativi < 20 && version == null; tentativi++) {
	        Serial.sendReadVarString("btFwVer");
	        Thread.sleep(500);
	        DataPacket sp = Serial.getSerialResponse((byte) 0x16, 500);

	        if (sp != null && sp.data != null && sp.data.length > 0) {
	            // The variable name is stripped from the reply text; an all-blank result counts as
	            // a failed try.
	            String tmp = new String(sp.data).replace("btFwVer", "").trim().toUpperCase();
	            
	            if (!tmp.isEmpty()) {
	                version = tmp;
	                System.out.println("Versione letta al tentativo " + (tentativi + 1) + ": " + version);
	            } else {
	                System.out.println("Tentativo " + (tentativi + 1) + ": Dati vuoti");
	            }
	        } else {
	            System.out.println("Tentativo " + (tentativi + 1) + ": Nessuna risposta");
	        }
	        
	        if (version == null && tentativi < 19) {
	            Thread.sleep(300);
	        }
	    }
	    
	    System.out.println("----------------------------------------");
	    if (version != null) {
	        System.out.println("VERSIONE FIRMWARE RILEVATA: " + version);
	    } else {
	        System.out.println("IMPOSSIBILE LEGGERE LA VERSIONE dopo 20 tentativi");
	    }
	    System.out.println("========================================");
	    
	    return version;
	}
	
	/**
	 * seleziona il firmware di update o di recovery in base alla parita' dell'iterazione
	 */
	private static void selectFirmwareForIteration(int iteration) {
		// Odd iterations use the update files and even ones the recovery files, so consecutive
		// passes alternate.
		if(iteration %2 !=0) {
			Loader.folder = "FW_CYCLIC_TEST_UPDATE";
		    exeFilename = "mcumgr-client-update.exe";
		    binFilename = "zephyr.signed-update.bin";

		    System.out.println("Ciclo " + iteration + ": Usando UPDATE firmware");
		}
		else {
			Loader.folder = "FW_CYCLIC_TEST_RECOVERY";
			exeFilename = "mcumgr-client-recovery.exe";
		    binFilename = "zephyr.signed-recovery.bin";
			System.out.println("Ciclo " + iteration + ": Usando RECOVERY firmware");
		}
	}
	
	/**
	 * scarica il file e lo salva nella cartella locale
	 * @param filename
	 * @throws IOException
	 */
	private static void initFile(String filename) throws IOException {

		String remoteUrl = getRemoteBaseUrl() + filename;
		InputStream prg = Utils.getInputStreamContent(remoteUrl, Loader.offline);
		
		File targetExeFile = new File(CyclicBTUpdateTest.localBaseUrl + filename);
		// Replaces any file left by a previous iteration.
		Files.copy(prg, targetExeFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		
		prg.close();
		prg = null;
	}

}
