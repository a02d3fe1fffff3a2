package com.melnemex.games.thevoltbrothers.json;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes JSON text to a Writer in a cascade of calls: object or array first, then keys and
 * values, each bound closed again. Commas, colons and quotes are added here.
 * <p>
 * mode is 'i' before anything is written, 'k' inside an object waiting for a key, 'o' after a key,
 * 'a' inside an array and 'd' once the outermost value is done. Any misuse throws
 * IllegalStateException.
 */
public class JSONWriter {

	private static final int maxdepth = 200;

	/** True once a value has been written at the current level, so the next needs a comma. */
	private boolean comma = false;

	protected char mode = 'i';

	/** 'a' or 'k' for each open array or object, innermost last. */
	private final char stack[] = new char[maxdepth];

	private int top = 0;

	protected Writer writer;

	public JSONWriter(Writer w) {
		writer = w;
	}

	private void write(String string) {
		try {
			writer.write(string);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void append(String string) {
		if (mode == 'd' || mode == 'k') {
			throw new IllegalStateException("Value out of sequence.");
		}
		if (mode == 'a' && comma) {
			write(",");
		}
		write(string);
	}

	/** After a whole value: an object waits for its next key, the outermost value is done. */
	private JSONWriter valueDone() {
		if (mode == 'o') {
			mode = 'k';
		} else if (mode == 'i') {
			mode = 'd';
		}
		comma = true;
		return this;
	}

	public JSONWriter array() {
		return begin('a', "[");
	}

	public JSONWriter object() {
		return begin('k', "{");
	}

	private JSONWriter begin(char kind, String open) {
		append(open);
		if (top >= maxdepth) {
			throw new IllegalStateException("Nesting too deep.");
		}
		stack[top++] = kind;
		mode = kind;
		comma = false;
		return this;
	}

	public JSONWriter endArray() {
		return end('a', "]");
	}

	public JSONWriter endObject() {
		return end('k', "}");
	}

	private JSONWriter end(char kind, String close) {
		if (top == 0 || stack[top - 1] != kind || mode != kind) {
			throw new IllegalStateException("Misplaced " + close);
		}
		write(close);
		top--;
		mode = top == 0 ? 'i' : (stack[top - 1] == 'a' ? 'a' : 'o');
		return valueDone();
	}

	public JSONWriter key(String string) {
		if (string == null || mode != 'k') {
			throw new IllegalStateException("Misplaced key.");
		}
		if (comma) {
			write(",");
		}
		write(quote(string) + ":");
		mode = 'o';
		return this;
	}

	/**
	 * Appends a value: a JSONString writes its own text, numbers and booleans stand as they are,
	 * null as null and anything else as its quoted toString.
	 */
	public JSONWriter value(Object object) {
		String text;
		if (object == null) {
			text = "null";
		} else if (object instanceof JSONString) {
			text = ((JSONString) object).toJSONString();
		} else if (object instanceof Number || object instanceof Boolean) {
			text = object.toString();
		} else {
			text = quote(object.toString());
		}
		append(text);
		return valueDone();
	}

	static String quote(String string) {
		StringBuilder sb = new StringBuilder(string.length() + 2);
		sb.append('"');
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < ' ') {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.append('"').toString();
	}
}
