package app.settings2;

import app.log.FileLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Minimal INI reader: section name maps to a Properties of key/value strings.
 */
public final class IniFile
{
    transient public Properties currentProperties;
    transient public String currentSection;
    public final HashMap sections;

    /**
     * Null content gives an INI with no sections, so every getValue returns its default.
     */
    public IniFile(String content)
    {
        this.sections = new HashMap();
        if(content != null)
        {
            try {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(content.getBytes());
                BufferedReader stream = new BufferedReader(new InputStreamReader(byteStream));
                this.parse(stream);
                stream.close();
            } catch (IOException ee) {
                FileLog.errorWithException("IniReader", "Failed reading ini formatted settings.", ee);
            }
        }
    }

    /**
     * Each line ends in "\r\n", so sections can be concatenated directly. On a count mismatch or a
     * missing section it logs and returns "" without a header.
     */
    public static String formatSection(String sectionName, ArrayList<String> sortOrder, HashMap<String, Properties> propertySet)
    {
        String section = "";
        try {
            Properties properties = propertySet.get(sectionName);
            if(properties.size() != sortOrder.size())
                throw new Exception(String.format("Number of properties in section [%s] does not match the size of its sort order list.", sectionName));

            section += String.format("[%s]\r\n", sectionName);
            for (String key : sortOrder)
            {
                section += String.format("%s=%s\r\n", key, properties.getProperty(key));
            }
        } catch (Exception ee)
        {
            FileLog.errorWithException("IniReader", "Failed to get ini file formatted string!", ee);
        }
        return section;
    }

    /**
     * A missing section or key both yield defaultValue.
     */
    public final String getValue(String sectionName, String key, String defaultValue)
    {
        String value = null;

        Properties section = (Properties)sections.get(sectionName);
        if(section == null)
            return defaultValue;
        else
			value = section.getProperty(key, defaultValue);

        return value;
    }

    /**
     * Lines before the first section header are ignored. Whitespace around the whole line is
     * trimmed, but not around the key or value.
     */
    public final void parse(BufferedReader stream) throws IOException
    {
        for(;;) {
            //  read a trimmed line from the file
            //  (or break out at end of file).
            String line = stream.readLine();
            if( line == null )
                break;

            line = line.trim();

            //  if this matches a section header, trim it and make that
            //  the current section
            if( line.matches("\\[.*\\]") ) {
                currentSection = line.replaceFirst("\\[(.*)\\]", "$1");

                //  start a new properties set for this section; a later section
                //  with the same name replaces the earlier one.
                currentProperties = new Properties();
                sections.put(currentSection, currentProperties);	//  set up a properties set in the map
            }
            //  otherwise if this is a property line, parse it.  First find the
            //  equals sign, then store the key-value pair.
            else if( line.matches(".*=.*") && currentProperties != null ) {
                // The split is at the first '=', so values may contain '='. For example "a=b=c"
                // stores key "a" with value "b=c".
                int keyEnd = line.indexOf('=');
                String key = line.substring(0, keyEnd);
                String value = line.substring(keyEnd + 1);
                currentProperties.setProperty(key, value);
            }
            //  finally, other sorts of lines can be ignored.
        }
    }
}
