/*
 * Holds a name and a comma-separated string with its parts; for example, "F1,F2," yields values
 * [F1, F2] because split drops trailing empty parts.
 */
package app.settings2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class FunctionKeyEntry {

	public String name;
	public String joined;
	public List<String> values = new ArrayList<String>();
	
	public FunctionKeyEntry(String name, String joined) {
		this.name = name;
		this.joined = joined;
		this.values = Arrays.asList(joined.split(Pattern.quote(",")));
	}
	
}
