/*
 * Holds a history item's name and epoch-millisecond timestamp, either given directly or parsed
 * from a "name;date" string.
 */
package app.history;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

public final class HistoryEntry {
	public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	public final String name;
	public final long timestamp;

	/**
	 * constructor
	 * @param encoded encoded name + timestamp string
	 * @throws ParseException
	 */
	public HistoryEntry(String encoded) throws ParseException {
		String[] parts;

		// A string with no ";" leaves one part, so reading parts[1] throws
		// ArrayIndexOutOfBoundsException rather than ParseException.
		parts = encoded.split(Pattern.quote(";"));
		name = parts[0];
		// The date must match the slash pattern above and becomes epoch milliseconds.
		timestamp = dateFormat.parse(parts[1]).getTime();
	}

	public HistoryEntry(String name, long timestamp) {
		this.name = name;
		this.timestamp = timestamp;
	}
}
