package stubs.device;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN helper: the variables of the e-bike drive unit simulated by {@link DriveUnit}, kept in a
 * plain data file of "name=value" lines ('#' lines are comments, order and comments are kept).
 * Every change is saved back to the file at once; every write received from the host is also
 * appended to "<base>.writes.log" beside it ("name=value" per line, in order).
 * Names starting with "stub." are settings of the stand-in itself, not variables of the bike.
 */
public class BikeData {
	private final Path file;
	private final List<String> lines = new ArrayList<>();
	private final Map<String, Integer> index = new LinkedHashMap<>();

	public BikeData(Path file) throws IOException {
		this.file = file;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			int eq = line.indexOf('=');
			if (!line.trim().startsWith("#") && eq > 0) {
				index.put(line.substring(0, eq).trim(), lines.size());
			}
			lines.add(line);
		}
	}

	/** Value of a variable, null if the bike does not have it. */
	public synchronized String get(String name) {
		Integer i = index.get(name);
		if (i == null) {
			return null;
		}
		String line = lines.get(i);
		return line.substring(line.indexOf('=') + 1).trim();
	}

	public String get(String name, String def) {
		String v = get(name);
		return v == null ? def : v;
	}

	/** Sets (or adds) a variable and saves the file. */
	public synchronized void set(String name, String value) throws IOException {
		String line = name + "=" + (value == null ? "" : value);
		Integer i = index.get(name);
		if (i == null) {
			index.put(name, lines.size());
			lines.add(line);
		} else {
			lines.set(i, line);
		}
		Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
		Files.write(tmp, lines, StandardCharsets.UTF_8);
		Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** Appends one write received from the host to the writes log. */
	public synchronized void logWrite(String name, String value) throws IOException {
		Files.write(sibling(".writes.log"), (name + "=" + value + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** Names of the bike variables (no "stub." settings), in file order: the database table. */
	public synchronized List<String> variableNames() {
		List<String> names = new ArrayList<>();
		for (String n : index.keySet()) {
			if (!n.startsWith("stub.")) {
				names.add(n);
			}
		}
		return names;
	}

	/** File beside the data file: "bike.properties" + ".display.bin" -> "bike.display.bin". */
	public Path sibling(String suffix) {
		String name = file.getFileName().toString();
		int dot = name.lastIndexOf('.');
		return file.resolveSibling((dot > 0 ? name.substring(0, dot) : name) + suffix);
	}
}
