/*
 * Loads settings data for the client: recent users parsed from a settings store, settings text
 * downloaded over HTTP and sorted into Xml or Json by its first character, and XML text parsed
 * into a DOM Document. Download and parse failures are logged and returned as an error result or
 * null, not thrown. Only loadRecentUsers() needs the Context variant; the other two methods do not
 * use the field.
 */
package android.support.v4.media.session;

import android.content.Context;
import android.view.KeyEvent;

import app.history.HistoryEntry;
import app.log.FileLog;
import app.settings.DownloadResult;
import app.settings.SettingsFormat;
import app.settings2.TerminalUsersSettings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Holder whose field a changes meaning with the constructor: the activity or view it was built
 * for (EClientActivity for the action bar navigation, a CellView that loads a remote image), the
 * recent-users settings for the Context constructor, or the running SettingsDownloadTask for the
 * no-argument one. loadRecentUsers() must only be called on the Context variant.
 */
public final class SettingsLoader {
    /**
     * Set by the constructors; only loadRecentUsers() reads it.
     */
    public Object a;

    /**
     * Leaves a null, so loadRecentUsers() would fail on this variant.
     */
    public SettingsLoader() {
    }

    public SettingsLoader(Context context) {
        this.a = new TerminalUsersSettings(context, "terminal_recent_users.settings");
    }

    public SettingsLoader(KeyEvent.Callback owner) {
        this.a = owner;
    }

    /**
     * Parses the stored recent users, "name;yyyy/MM/dd HH:mm:ss" entries separated by '|', in
     * stored order. With nothing stored the result is null, or an empty list when emptyAsList is
     * true.
     */
    public final ArrayList loadRecentUsers(boolean emptyAsList) throws ParseException {
        // A missing key reads as the empty string, which leads to no users.
        String stored = ((TerminalUsersSettings) this.a).settings.getProperty("terminal_recent_users", "");
        ArrayList<HistoryEntry> users = new ArrayList<>();
        if (stored != null && !stored.isEmpty()) {
            for (String entry : stored.split(Pattern.quote("|"))) {
                // Empty items, such as the one between the bars in "a|b||c", are skipped instead
                // of parsed.
                if (!entry.isEmpty()) {
                    // A ParseException from an entry leaves the method and discards the users
                    // parsed so far.
                    users.add(new HistoryEntry(entry));
                }
            }
        }
        if (users.isEmpty() && !emptyAsList) {
            return null;
        }
        return users;
    }

    /**
     * Downloads settings with an HTTP(S) GET. Text starting with '<' is Xml, anything else Json.
     * Failures are returned in the result's error; a missing file (HTTP 404) gives a
     * FileNotFoundException.
     */
    public final DownloadResult downloadSettings(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Waits up to 15 s to connect and up to 60 s between reads.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies 4096 bytes at a time until read() returns -1 at end of stream.
            for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                out.write(buffer, 0, count);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the server reports.
            String data = out.toString("UTF-8");
            // Leading whitespace is trimmed first, so "  <x/>" counts as Xml.
            SettingsFormat format = data.trim().startsWith("<") ? SettingsFormat.Xml : SettingsFormat.Json;
            // An empty message and null exception mark success.
            return new DownloadResult(data, "", null, format);
        } catch (Exception e) {
            FileLog.errorWithException("ImportSystemSettings", "Download failed: " + url, e);
            // The format is DoesNotMatter because there is no data to classify.
            return new DownloadResult(null, "Could not download settings from " + url, e, SettingsFormat.DoesNotMatter);
        } finally {
            if (connection != null) {
                // Runs on success and failure alike; a failed URL parse leaves connection null, so
                // the check is needed.
                connection.disconnect();
            }
        }
    }

    /**
     * Parses an XML text; returns null when it is null or does not parse.
     */
    public static Document parseXml(String xml) {
        if (xml == null) {
            return null;
        }
        try {
            // Uses the default factory settings; the string goes through a StringReader, so no
            // charset decoding happens here.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            FileLog.errorWithException("ImportSystemSettings", "Could not parse the settings XML", e);
            return null;
        }
    }
}
