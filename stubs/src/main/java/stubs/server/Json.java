package stubs.server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal JSON reader/writer for the vendor server stand-in (the stubs module uses the JDK only).
 * Objects become LinkedHashMap (key order kept), arrays ArrayList, numbers BigDecimal, and JSON
 * null becomes Java null.
 */
final class Json {

	private final String text;
	private int pos;

	private Json(String text) {
		this.text = text;
	}

	/**
	 * Parses one JSON value; anything but white space after it is an error.
	 */
	static Object parse(String text) {
		Json p = new Json(text);
		Object value = p.value();
		p.skipSpace();
		if (p.pos != text.length()) {
			throw p.error("unexpected text after the value");
		}
		return value;
	}

	/**
	 * Parses a JSON object; any other value is an error.
	 */
	@SuppressWarnings("unchecked")
	static Map<String, Object> parseObject(String text) {
		Object value = parse(text);
		if (!(value instanceof Map)) {
			throw new IllegalArgumentException("JSON object expected");
		}
		return (Map<String, Object>) value;
	}

	//--------------------------------------------
	//		Reader
	//--------------------------------------------

	private Object value() {
		skipSpace();
		if (pos >= text.length()) {
			throw error("value expected");
		}
		char c = text.charAt(pos);
		switch (c) {
		case '{':
			return object();
		case '[':
			return array();
		case '"':
			return string();
		case 't':
			return literal("true", Boolean.TRUE);
		case 'f':
			return literal("false", Boolean.FALSE);
		case 'n':
			return literal("null", null);
		default:
			return number();
		}
	}

	private Map<String, Object> object() {
		Map<String, Object> map = new LinkedHashMap<>();
		pos++;
		skipSpace();
		if (peek() == '}') {
			pos++;
			return map;
		}
		while (true) {
			skipSpace();
			if (peek() != '"') {
				throw error("member name expected");
			}
			String key = string();
			skipSpace();
			expect(':');
			map.put(key, value());
			skipSpace();
			char c = next();
			if (c == '}') {
				return map;
			}
			if (c != ',') {
				throw error("',' or '}' expected");
			}
		}
	}

	private List<Object> array() {
		List<Object> list = new ArrayList<>();
		pos++;
		skipSpace();
		if (peek() == ']') {
			pos++;
			return list;
		}
		while (true) {
			list.add(value());
			skipSpace();
			char c = next();
			if (c == ']') {
				return list;
			}
			if (c != ',') {
				throw error("',' or ']' expected");
			}
		}
	}

	private String string() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (true) {
			char c = next();
			if (c == '"') {
				return sb.toString();
			}
			if (c < 0x20) {
				throw error("control character in string");
			}
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			c = next();
			switch (c) {
			case '"':
			case '\\':
			case '/':
				sb.append(c);
				break;
			case 'b':
				sb.append('\b');
				break;
			case 'f':
				sb.append('\f');
				break;
			case 'n':
				sb.append('\n');
				break;
			case 'r':
				sb.append('\r');
				break;
			case 't':
				sb.append('\t');
				break;
			case 'u':
				if (pos + 4 > text.length()) {
					throw error("bad \\u escape");
				}
				try {
					sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
				} catch (NumberFormatException e) {
					throw error("bad \\u escape");
				}
				pos += 4;
				break;
			default:
				throw error("bad escape");
			}
		}
	}

	private Object literal(String word, Object value) {
		if (!text.startsWith(word, pos)) {
			throw error("unknown literal");
		}
		pos += word.length();
		return value;
	}

	private BigDecimal number() {
		int start = pos;
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
			pos++;
		}
		try {
			return new BigDecimal(text.substring(start, pos));
		} catch (NumberFormatException e) {
			pos = start;
			throw error("value expected");
		}
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private char peek() {
		return pos < text.length() ? text.charAt(pos) : 0;
	}

	private char next() {
		if (pos >= text.length()) {
			throw error("unexpected end");
		}
		return text.charAt(pos++);
	}

	private void expect(char c) {
		if (next() != c) {
			pos--;
			throw error("'" + c + "' expected");
		}
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException("JSON: " + message + " at " + pos);
	}

	//--------------------------------------------
	//		Writer
	//--------------------------------------------

	/**
	 * Writes a value built of Map, List, String, Number, Boolean and null; indent > 0 puts one
	 * member per line.
	 */
	static String write(Object value, int indent) {
		StringBuilder sb = new StringBuilder();
		write(sb, value, indent, 0);
		return sb.toString();
	}

	static String write(Object value) {
		return write(value, 0);
	}

	private static void write(StringBuilder sb, Object value, int indent, int level) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof String) {
			quote(sb, (String) value);
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else if (value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) value;
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : map.entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				newLine(sb, indent, level + 1);
				quote(sb, String.valueOf(e.getKey()));
				sb.append(indent > 0 ? ": " : ":");
				write(sb, e.getValue(), indent, level + 1);
			}
			if (!map.isEmpty()) {
				newLine(sb, indent, level);
			}
			sb.append('}');
		} else if (value instanceof List) {
			List<?> list = (List<?>) value;
			sb.append('[');
			for (int i = 0; i < list.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				newLine(sb, indent, level + 1);
				write(sb, list.get(i), indent, level + 1);
			}
			if (!list.isEmpty()) {
				newLine(sb, indent, level);
			}
			sb.append(']');
		} else {
			quote(sb, value.toString());
		}
	}

	private static void newLine(StringBuilder sb, int indent, int level) {
		if (indent > 0) {
			sb.append('\n');
			for (int i = 0; i < indent * level; i++) {
				sb.append(' ');
			}
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}
}
