/*
 * Builds the terminalinformation XML document that describes this device to the server. It covers
 * fixed identifiers, locale-based date, time and number formats, screen orientation, client file
 * hashes, recent users and free-form additional elements. Callers set the public fields first;
 * buildDocument then creates the root element and calls fillTerminalInformation, which calls the
 * add helpers. Each helper catches and logs its own exceptions, so one failing section does not
 * stop the others. An exception thrown in fillTerminalInformation itself, however, makes
 * buildDocument log it and return null.
 */
package https;

import android.content.Context;
import android.content.res.Configuration;

import app.log.FileLog;
import app.settings2.RegionalSettings;
import app.settings2.SettingsStore;
import app.update.FileEntry;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class TerminalInfo {
    public Context context;
    public String reconnectionId;
    public String sslPolicyErrors;
    public String name;
    public TreeMap additionalElements;
    public String extraInfoImplementation;
    public int orientation;
    public String lastUserName;
    public ArrayList clientFiles;
    public List recentUsers;
    public String autoUpdateProfile;

    /**
     * A null or empty content leaves the element with no text, which is why callers pass null when
     * creating container elements.
     */
    public static Element appendElement(Document doc, Element node, String elemName, String content) {
        Element elm = doc.createElement(elemName);
        if (content != null && !content.isEmpty()) {
            elm.setTextContent(content);
        }
        node.appendChild(elm);
        return elm;
    }

    public void putAdditional(String key, String value){
        // additionalElements must already be set. Being a TreeMap, it keeps its keys sorted, so
        // the children of the additional element come out in key order.
        additionalElements.put(key, value);
    }

    public void addClientFiles(Document doc, Element oTerminalInfo) {
        try {
            Element elem = appendElement(doc, oTerminalInfo, "clientFiles", null);
            // clientFiles must hold FileEntry objects. A wrong type throws ClassCastException,
            // which is only logged, and the clientFiles element that was already appended is left
            // partly filled.
            for (FileEntry file : (ArrayList<FileEntry>)clientFiles) {
                Element clientFile = appendElement(doc, elem, "clientFile", null);
                clientFile.setAttribute("fileName", file.path);
                clientFile.setAttribute("hash", file.hash);
            }
        } catch (Exception e) {
            FileLog.error("TerminalInfo", "Error in AddClientFiles(). Exception: " + e.toString());
        }
    }

    public void addOrientationElement(Document doc, Element oTerminalInfo) {
        try {
            String value;
            // Any orientation other than landscape or portrait, such as undefined, adds no
            // orientation element.
            switch (orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    value = "landscape";
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    value = "portrait";
                    break;
                default:
                    return;
            }
            appendElement(doc, oTerminalInfo, "orientation", value);
        } catch (Exception e) {
            FileLog.error("TerminalInfo", "Error in AddOrientationElement(). Exception: " + e.toString());
        }
    }

    public void addRecentUsers(Document doc, Element oTerminalInfo) {
        try {
            Element recentUsers = appendElement(doc, oTerminalInfo, "recentUsers", null);
            recentUsers.setAttribute("lastUserName", lastUserName);

            // recentUsers must hold Strings; a failure here is logged and the recentUsers element
            // is left partly filled.
            for (String user : (List<String>)this.recentUsers) {
                Element recentUser = appendElement(doc, recentUsers, "recentUser", null);
                recentUser.setAttribute("userName", user);
            }
        } catch (Exception e) {
            FileLog.error("TerminalInfo", "Error in AddRecentUsers(). Exception: " + e.toString());
        }
    }

    public Document buildDocument() {
        Document doc = null;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            doc = builder.newDocument();
            Element oTerminalInfo = doc.createElement("terminalinformation");
            doc.appendChild(oTerminalInfo);
            fillTerminalInformation(doc, oTerminalInfo);
        } catch (Exception e) {
            FileLog.error("TerminalInfo", e.toString());
            // Any failure discards the partial document, so callers must be prepared for a null
            // result.
            doc = null;
        }
        return doc;
    }

    /**
     * Appends the terminal information children to oTerminalInfo: the fixed fields, the
     * regional formats and the optional elements. buildDocument uses it for the login
     * handshake, and an orientation infoPost for its own terminalinformation element.
     */
    public void fillTerminalInformation(Document doc, Element oTerminalInfo) throws Exception {
        String dateFormat = ((SimpleDateFormat) DateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.getDefault())).toPattern();
        // A short pattern with exactly one y is widened so the year has four digits: M/d/y becomes
        // M/d/yyyy. A pattern such as dd.MM.yy contains two y letters and stays unchanged.
        if (dateFormat != null && dateFormat.length() > 1 && dateFormat.length() - dateFormat.replace("y", "").length() == 1) {
            dateFormat = dateFormat.replace("y", "yyyy");
        }
        String timeFormat = ((SimpleDateFormat) DateFormat.getTimeInstance(SimpleDateFormat.LONG, Locale.getDefault())).toPattern();
        String am = "";
        String pm = "";
        boolean is24 = android.text.format.DateFormat.is24HourFormat(context);
        if (!is24) {
            // The am and pm strings come from the default locale's symbols. For example, "h:mm:ss
            // a z" becomes "h:mm:ss tt" once the time-zone letter below is also removed.
            String[] amPmTimeFormat = new SimpleDateFormat().getDateFormatSymbols().getAmPmStrings();
            if (amPmTimeFormat != null && amPmTimeFormat.length == 2) {
                am = amPmTimeFormat[0];
                pm = amPmTimeFormat[1];
                timeFormat = timeFormat.replace("a", "tt").trim();
            }
        } else {
            timeFormat = timeFormat.replace("a", "").trim();
        }
        // The time-zone letter is removed in both branches, so a 24-hour "HH:mm:ss z" becomes
        // "HH:mm:ss".
        timeFormat = timeFormat.replace("z", "").trim();
        char decimalSeparator = 0;
        char groupSeparator = 0;
        SettingsStore regionalSettings = new RegionalSettings(context);
        boolean override_system_default = regionalSettings.getBoolean("preferences_decimal_separator_override_system_default", false);
        String decimal_separator_value = regionalSettings.settings.getProperty("preferences_decimal_separator_value", null);
        String group_separator_value = regionalSettings.settings.getProperty("preferences_group_separator_value", null);
        // When the system default is overridden, only the first character of each stored value is
        // used. An empty decimal setting falls back to '.', and an empty group setting falls back
        // to 0, which means no grouping.
        if (override_system_default) {
            if (decimal_separator_value != null && decimal_separator_value.length() > 0) {
                decimalSeparator = decimal_separator_value.charAt(0);
            } else {
                decimalSeparator = '.';
            }
            if (group_separator_value != null && group_separator_value.length() > 0) {
                groupSeparator = group_separator_value.charAt(0);
            } else {
                groupSeparator = 0;
            }
        } else {
            // Without the override, both separators come from the default locale's symbols.
            DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
            decimalSeparator = formatSymbols.getDecimalSeparator();
            groupSeparator = formatSymbols.getGroupingSeparator();
        }
        // type, version, platform and controlLibraryVersion are fixed strings. A null
        // reconnectionId, sslPolicyErrors or name produces an empty element instead of failing.
        appendElement(doc, oTerminalInfo, "type", "IMLRT");
        appendElement(doc, oTerminalInfo, "version", "100.0.0.5");
        appendElement(doc, oTerminalInfo, "platform", "android");
        appendElement(doc, oTerminalInfo, "reconnectionId", reconnectionId);
        appendElement(doc, oTerminalInfo, "sslPolicyErrors", sslPolicyErrors);
        appendElement(doc, oTerminalInfo, "controlLibraryVersion", "2");
        appendElement(doc, oTerminalInfo, "name", name);
        appendElement(doc, oTerminalInfo, "decimalChar", String.valueOf(decimalSeparator));
        // Char 0 means no grouping and is sent as an empty element, because a NUL would end the
        // TCP message.
        appendElement(doc, oTerminalInfo, "groupChar", groupSeparator == 0 ? "" : String.valueOf(groupSeparator));
        appendElement(doc, oTerminalInfo, "language", Locale.getDefault().toString());
        appendElement(doc, oTerminalInfo, "dateFormat", dateFormat);
        appendElement(doc, oTerminalInfo, "timeFormat", timeFormat);
        appendElement(doc, oTerminalInfo, "am", am);
        appendElement(doc, oTerminalInfo, "pm", pm);
        // The children are appended in this order, and each optional section appears only when its
        // field holds data.
        addOrientationElement(doc, oTerminalInfo);
        try {
            // A null extraInfoImplementation throws here; the error is only logged and the element
            // is skipped.
            if (!extraInfoImplementation.isEmpty()) {
                appendElement(doc, oTerminalInfo, "extraInfoImplementation", extraInfoImplementation);
            }
        } catch (Exception e) {
            FileLog.error("TerminalInfo", "Error in AddExtraInformationElement(). Exception: " + e.toString());
        }
        if (clientFiles != null && clientFiles.size() > 0) {
            addClientFiles(doc, oTerminalInfo);
        }
        if (autoUpdateProfile != null && !autoUpdateProfile.isEmpty()) {
            appendElement(doc, oTerminalInfo, "autoUpdateProfile", autoUpdateProfile);
        }
        if (recentUsers != null && recentUsers.size() > 0) {
            addRecentUsers(doc, oTerminalInfo);
        }
        // The additional element is always appended, even when it has no children. Each key
        // becomes an element name, so an invalid XML name throws and makes buildDocument return
        // null; each value must be a String.
        Element additionalNode = (Element) oTerminalInfo.appendChild(doc.createElement("additional"));
        for (String key : (Set<String>)additionalElements.keySet()) {
            Element elm = doc.createElement(key);
            elm.setTextContent(((String) additionalElements.get(key)).toString());
            additionalNode.appendChild(elm);
        }
    }
}
