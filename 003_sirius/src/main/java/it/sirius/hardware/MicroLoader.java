/*
 * Loads microcontroller descriptors and compatibility rules, then runs a firmware upload over the
 * serial link. The constructor stores one descriptor keyed by its micro code, which
 * getMicroDescriptor looks up. loadRules fills a rule list that checkRules matches against a
 * Header, which checkForHardare builds from the display's reply to an upload-start command.
 * serialUpdateFirmwareBios announces the frame count and waits for a 'K'. It then sends the
 * descriptor's flash pages one at a time, each needing its own reply before the next, and turns
 * every failure into a localized message with a short code.
 */
package it.sirius.hardware;

import it.sirius.Loader;
import it.sirius.console.DataPacket;
import it.sirius.console.Serial;
import it.sirius.hardware.frames.FlashPage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MicroLoader {
	private static final Logger LOG = Logger.getLogger(MicroLoader.class.getCanonicalName());
	/**
	 * Filled only by loadRules; checkRules scans it in insertion order.
	 */
	private ArrayList<Rule> rules = new ArrayList<>();
	/**
	 * Keyed by micro code; a second descriptor with the same code replaces the first.
	 */
	protected Hashtable<String, MicroDescriptor> map = new Hashtable<>();
	
	
	
	
	/**
	 * A null stream leaves the map empty, so every getMicroDescriptor lookup returns null;
	 * otherwise the stream is closed once the descriptor has been read.
	 */
	public MicroLoader(InputStream bin) throws Exception {
		super();
		if (bin != null) {
			MicroDescriptor md = new MicroDescriptor(bin);
			this.map.put(md.getMicroCode(), md);
			bin.close();
			bin = null;
		}
	}
	
	/**
	 * Each non-empty line becomes one Rule; a line whose Rule constructor throws is dropped
	 * silently and adds no rule.
	 */
	public void loadRules(InputStream rules) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(rules));
		String line;
		while ((line = in.readLine()) != null) {
			try {
				if (!line.isEmpty()) {
					this.rules.add(new Rule(line));
				}
			} catch (Exception e) {
			}
		}
		
		in.close();
		in = null;
	}
	
	public MicroDescriptor getMicroDescriptor(String picVersion) {
		return this.map.get(picVersion);
	}
	
	/**
	 * Returns true as soon as one rule names the header's hardware and passes its optional checks.
	 * A rule without preparation skips that check. versionMin alone demands that exact version,
	 * while both bounds make an inclusive range (min 3, max 5 accepts 3 through 5). A versionMin
	 * of -1 skips the version check.
	 */
	public boolean checkRules(Header h) {
		boolean found = false;
		
		for (Rule r : this.rules) {
			//verifico l'hardware
			if (!r.hardware.equals(h.getHardware())) {
				continue;
			}
			
			found = true;  //se la regola contiene l'hw e' ok
			
			//verifico preparation, se dichiarata nella regola
			if (r.preparation != null) {
				if (!r.preparation.equals(h.getPreparation())) {
					found = false;
				}
			}
			
			//verifico versione  min/max
			if (r.versionMin != -1 && r.versionMax == -1) {
				if (r.versionMin != h.getVersionNumber()) {
					found = false;
				}
			}
			
			if (r.versionMin != -1 && r.versionMax != -1) {
				if (h.getVersionNumber() < r.versionMin || h.getVersionNumber() > r.versionMax) {
					found = false;
				}
			}
			
			if (found) {
				break;
			}
		}
		return found;
	}
	
	/**
	 * Metodo che invia l'update, nel caso il display sia in modalita' firmware BIOS
	 * @param md
	 * @param updater
	 */
	public String serialUpdateFirmwareBios(MicroDescriptor md, MotorUpdater updater) {
		try {
			LOG.info("Inizio aggiornamento firmware BIOS...");
			LOG.fine("Dimensione dati seriali: " + md.getDataSerial().size());
			
			DataPacket sp = null;

			//comando CMD_UPLOAD_READY
			Serial.sendUploadReady(md.getDataSerial().size());
			LOG.fine("Comando CMD_UPLOAD_READY inviato.");
			
			// The display must answer with a 0xB2 packet within 200 ms whose first byte is 'K'; a
			// missing, empty or different reply each returns its own code (N, Z, K).
			sp = Serial.getSerialResponse((byte) 0xB2, 200);  //timeout serial response di 200ms
			LOG.fine("Risposta ricevuta per CMD_UPLOAD_READY: " + (sp != null ? Arrays.toString(sp.data) : "null"));
			
			if (sp == null) {
				return Loader.messageBundle.getString("loader.update.no_response") + " Code: N";
			}
			if (sp.data.length == 0) {
				return Loader.messageBundle.getString("loader.update.no_response") + " Code: Z";
			}
			
			//check se ha risposto con K
			if ((char) sp.data[0] != 'K') {
				return Loader.messageBundle.getString("loader.update.no_response") + " Code: K";
			}
			
			//invio i pacchetti dati sequenzialmente
			int k = 0;
			int n = md.getDataSerial().size();
			int retry = 0;
			
			while (k < n) {
				FlashPage fp = md.getFlashPage(k);
				LOG.fine("Invio frame " + (k+1) + "/" + n);
				Serial.sendUploadFrame(fp.data);
				
				sp = Serial.getSerialResponse((byte) 0xB3, 10000);  //timeout 10s
				if (sp == null) {
					LOG.severe("Nessuna risposta durante upload frame (Code: T).");
					return Loader.messageBundle.getString("loader.update.break_response") + " T ";
				}
				
				char resp = (char) sp.data[0];
				LOG.fine("Risposta ricevuta dal frame " + (k+1) + ": " + resp);

				if (resp == 'K') {  //ok
					retry = 0;
					k++;
				}
				else if (resp == 'N') {  //errore temporaneo, ripeto il frame
					LOG.warning("Errore temporaneo sul frame " + (k+1) + ". Tentativo " + retry);
					// Checked before incrementing, so a frame is sent at most five times: the
					// fifth consecutive 'N' aborts the upload.
					if (retry > 3) {
						return Loader.messageBundle.getString("loader.update.flash_error") + " N ";
					}
					
					retry++;
				}
				else if (resp == 'E') {
					return Loader.messageBundle.getString("loader.update.flash_error") + " E ";
				}
				else if (resp == 'W') {
					return Loader.messageBundle.getString("loader.update.flash_error") + " W ";
				}
				
				//stampo
				if (updater != null) {
					updater.printMessage(k);
				}
			}
		}
		catch(Exception e) {
			LOG.log(Level.SEVERE, "Errore durante l'upload del firmware BIOS.", e);
			try {
				Serial.closeConnection();
				LOG.info("Connessione seriale chiusa a seguito di errore.");
			} catch (Exception e1) {
				LOG.log(Level.WARNING, "Errore durante la chiusura della connessione seriale.", e1);
			}
			return Loader.messageBundle.getString("loader.update.upload_error") + " D ";
		}

		LOG.info("Aggiornamento firmware BIOS completato con successo.");
		return Loader.messageBundle.getString("loader.update.success");
	}

	public Header checkForHardare() throws Exception {
		Header h = null;

		//comando CMD_UPLOAD_START
		Serial.sendUploadStart();
		
		//lettura risposta
		DataPacket sp = Serial.getSerialResponse((byte) 0xB1, 200);  //timeout serial response
		if (sp != null) {
			h = new Header(sp.data);
		}
		
		return h;
	}

}
