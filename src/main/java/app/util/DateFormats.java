/*
 * Builds a new formatter on each call, with dashes between the date fields.
 */
package app.util;

import java.time.format.DateTimeFormatter;

public abstract class DateFormats {
	public static DateTimeFormatter dateTimeFormatter() {
		return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	}
}
