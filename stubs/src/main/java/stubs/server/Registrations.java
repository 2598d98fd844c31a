package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serial registrations of the vendor server stand-in: kept in memory and written to
 * registrations.json in the store folder after every change (read back at start).
 * One record per motor serial: {"status": "sent"|"confirmed", "user", "sent_at", "confirmed_at",
 * "fields": {every JSON field the client sent}}.
 */
final class Registrations {

	static final String FILE_NAME = "registrations.json";

	static final String SENT = "sent";
	static final String CONFIRMED = "confirmed";

	/**
	 * Fields a registration must carry (non-blank) to be sent or confirmed.
	 */
	private static final String[] REQUIRED = { "codice_cliente", "numero_telaio_bicicletta", "numero_seriale_batteria" };

	/**
	 * Sent by the client with every call but not part of the registration.
	 */
	private static final String MAC_ADDRESS = "mac_address";

	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final Path file;
	private final Map<String, Map<String, Object>> records = new LinkedHashMap<>();

	@SuppressWarnings("unchecked")
	Registrations(Path folder) throws IOException {
		Files.createDirectories(folder);
		this.file = folder.resolve(FILE_NAME);
		if (Files.isRegularFile(file)) {
			Map<String, Object> saved = new JSONObject(Files.readString(file, StandardCharsets.UTF_8)).toMap();
			for (Map.Entry<String, Object> e : saved.entrySet()) {
				records.put(e.getKey(), (Map<String, Object>) e.getValue());
			}
		}
	}

	Path getFile() {
		return file;
	}

	/**
	 * The confirmed registration of serial as the GET answer (its fields plus the serial and
	 * dates), or null when the serial is not registered (never sent, or sent but not confirmed).
	 */
	@SuppressWarnings("unchecked")
	synchronized Map<String, Object> findConfirmed(String serial) {
		Map<String, Object> record = records.get(serial);
		if (record == null || !CONFIRMED.equals(record.get("status"))) {
			return null;
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("numero_seriale_motore", serial);
		answer.putAll((Map<String, Object>) record.get("fields"));
		answer.put("data_registrazione", record.get("confirmed_at"));
		return answer;
	}

	/**
	 * Stores (or replaces) the data sent for serial, not yet confirmed. A confirmed serial cannot
	 * be sent again.
	 */
	synchronized void send(String serial, String user, Map<String, Object> body) throws VendorServer.Failure {
		checkRequired(body);
		Map<String, Object> record = records.get(serial);
		if (record != null && CONFIRMED.equals(record.get("status"))) {
			throw new VendorServer.Failure(409, "serial " + serial + " already registered");
		}
		record = new LinkedHashMap<>();
		record.put("status", SENT);
		record.put("user", user);
		record.put("sent_at", now());
		record.put("fields", fields(body));
		store(serial, record);
	}

	/**
	 * Confirms the data sent before for serial: the fields must equal the sent ones (fields that
	 * were not sent are added).
	 */
	@SuppressWarnings("unchecked")
	synchronized void confirm(String serial, String user, Map<String, Object> body) throws VendorServer.Failure {
		checkRequired(body);
		Map<String, Object> record = records.get(serial);
		if (record == null) {
			throw new VendorServer.Failure(404, "serial " + serial + " not sent");
		}
		if (CONFIRMED.equals(record.get("status"))) {
			throw new VendorServer.Failure(409, "serial " + serial + " already registered");
		}
		Map<String, Object> sent = (Map<String, Object>) record.get("fields");
		Map<String, Object> confirmed = fields(body);
		for (Map.Entry<String, Object> e : confirmed.entrySet()) {
			if (sent.containsKey(e.getKey()) && !String.valueOf(sent.get(e.getKey())).equals(String.valueOf(e.getValue()))) {
				throw new VendorServer.Failure(409, e.getKey() + " differs from the data sent");
			}
		}
		Map<String, Object> all = new LinkedHashMap<>(sent);
		all.putAll(confirmed);
		Map<String, Object> updated = new LinkedHashMap<>(record);
		updated.put("status", CONFIRMED);
		updated.put("confirmed_by", user);
		updated.put("confirmed_at", now());
		updated.put("fields", all);
		store(serial, updated);
	}

	private static void checkRequired(Map<String, Object> body) throws VendorServer.Failure {
		for (String name : REQUIRED) {
			Object value = body.get(name);
			if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
				throw new VendorServer.Failure(400, "missing " + name);
			}
		}
	}

	private static Map<String, Object> fields(Map<String, Object> body) {
		Map<String, Object> fields = new LinkedHashMap<>(body);
		fields.remove(MAC_ADDRESS);
		return fields;
	}

	private static String now() {
		return LocalDateTime.now().format(STAMP);
	}

	/**
	 * Puts the record and writes all records to a temporary file, then moves it over
	 * registrations.json; when writing fails the previous record is put back.
	 */
	private void store(String serial, Map<String, Object> record) throws VendorServer.Failure {
		Map<String, Object> previous = records.put(serial, record);
		try {
			Path tmp = file.resolveSibling(FILE_NAME + ".tmp");
			Files.writeString(tmp, new JSONObject(records).toString(2) + "\n", StandardCharsets.UTF_8);
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			if (previous == null) {
				records.remove(serial);
			} else {
				records.put(serial, previous);
			}
			throw new VendorServer.Failure(500, "cannot store registrations: " + e.getMessage());
		}
	}
}
