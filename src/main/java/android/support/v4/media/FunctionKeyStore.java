/*
 * Holds function-key, shortcut, auto-update and messenger helpers whose behaviour depends on which
 * constructor built the instance. With a Context it reads and writes a settings store: function
 * keys are kept as one string that parseFunctionKeys() and formatFunctionKeys() convert to and
 * from FunctionKeyEntry lists, and defaults are written on first use. With a path it keeps a
 * Properties set mirrored to an XML file that loadProperties() reads and storeProperty() rewrites
 * whole. With a binder it sends Messages through a Messenger.
 */
package android.support.v4.media;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;
import java.util.regex.Pattern;

import app.log.FileLog;
import app.settings2.ShortcutConfig;
import app.settings2.FunctionKeyEntry;
import app.settings2.ShortcutSettings;

/**
 * The two fields change meaning with the constructor: a Context with ShortcutSettings, a
 * Properties with a file path, or a Messenger with a Bundle. Methods cast them, so each method
 * must only be called on an instance built the matching way.
 */
public final class FunctionKeyStore {

    // Entries are stored as "key;value" pairs separated by '|'.
    public static ArrayList parseFunctionKeys(String input) {
        // A new list on every call, so callers may change it without touching the stored string.
        ArrayList entries = new ArrayList<FunctionKeyEntry>();

        // An empty string yields an empty list. For example, "back;KEYCODE_BACK" gives key "back"
        // and value "KEYCODE_BACK", and any parts after a second ';' are dropped.
        if (!input.isEmpty()) {
            // The separator is quoted because a bare '|' is regex alternation and would split
            // between every character.
            String[] keys = input.split(Pattern.quote("|"));
            for (String arg : keys) {
                String[] keyvalPair = arg.split(Pattern.quote(";"));
                // An item with no ';', such as the empty item between the bars in "a;x||b;y", has
                // no keyvalPair[1] and throws ArrayIndexOutOfBoundsException. Trailing empty items
                // are dropped by split and cause no error.
                FunctionKeyEntry entry = new FunctionKeyEntry(keyvalPair[0], keyvalPair[1]);
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * An empty list gives the empty string, which parseFunctionKeys() turns back into an empty
     * list.
     */
    public static String formatFunctionKeys(ArrayList entries) {
        String result = "";
        // Despite its name, first becomes true once an entry has been written, and from then on a
        // separator is added.
        boolean first = false;
        for (Object obj : entries) {
            FunctionKeyEntry entry = (FunctionKeyEntry) obj;
            // The separator goes before every entry except the first, so the output parses back
            // through parseFunctionKeys().
            if (first)
                result = StringHelpers.append(result, "|");
            else
                first = true;
            // For entries (a, x) and (b, y) the loop builds "a;x" and then "a;x|b;y".
            result = StringHelpers.builderOf(result).append(entry.name).append(";").append(entry.joined).toString();
        }
        return result;
    }

    /**
     * Matches by name only, so an entry whose value differs from the stored one is still removed.
     */
    public final void removeFunctionKey(FunctionKeyEntry functionKeyEntry) {
        ArrayList functionKeysFromString = loadFunctionKeys();
        String key = functionKeyEntry.name;
        FunctionKeyEntry functionKeyFoundInArray = null;
        // If the key occurs more than once, only the last match is removed.
        for (Object object : functionKeysFromString) {
            if (((FunctionKeyEntry) object).name.equals(key)) {
                functionKeyFoundInArray = (FunctionKeyEntry) object;
            }
        }
        if (functionKeyFoundInArray != null) {
            functionKeysFromString.remove(functionKeyFoundInArray);
        }
        ((ShortcutSettings) this.b).setString("preferences_fc_function_keys", formatFunctionKeys(functionKeysFromString), true);
    }

    public final ArrayList loadFunctionKeys() {
        // A missing key reads as the empty string, which gives an empty list.
        return parseFunctionKeys(((ShortcutSettings) this.b).settings.getProperty("preferences_fc_function_keys", ""));
    }

    /**
     * Reloads and parses the stored string on each call, then returns the first entry with the
     * key, or null.
     */
    public final FunctionKeyEntry findFunctionKey(String key) {
        // Reads the same property as loadFunctionKeys(), so each lookup sees the latest stored
        // value.
        for (FunctionKeyEntry fke : (ArrayList<FunctionKeyEntry>) parseFunctionKeys(((ShortcutSettings) this.b).settings.getProperty("preferences_fc_function_keys", ""))) {
            if (fke.name.equals(key)) {
                return fke;
            }
        }
        return null;
    }

    public final ShortcutConfig loadShortcutConfig() {
        ShortcutConfig shortcutConfig = new ShortcutConfig();
        shortcutConfig.enabled = false;
        shortcutConfig.maxRepeatInterval = 500;
        // Both reads fall back to the same defaults set above, which are disabled and 500.
        shortcutConfig.enabled = ((ShortcutSettings) this.b).getBoolean("preferences_fc_enable_shortcuts", false);
        // getInt takes the default first and the key second, the reverse of the setter's order.
        shortcutConfig.maxRepeatInterval = ((ShortcutSettings) this.b).getInt(500, "preferences_fc_max_repeat_interval");
        return shortcutConfig;
    }

    /**
     * A Context, a Properties set or a Messenger, depending on the constructor.
     */
    public Object a;
    /**
     * ShortcutSettings, the XML file path as a String, or a Bundle, matching a.
     */
    public Object b;

    public FunctionKeyStore(final Context context) {
        this.a = context;
        // The check below treats -99 as "no interval stored" and then writes all three defaults. A
        // stored value of exactly -99 also triggers that rewrite.
        this.b = new ShortcutSettings(context, "device_functionkeys.settings");

        // No stored settings yet: write the defaults.
        if (((ShortcutSettings) this.b).getInt(-99, "preferences_fc_max_repeat_interval") == -99) {
            ((ShortcutSettings) this.b).setBoolean("preferences_fc_enable_shortcuts", false, true);
            ((ShortcutSettings) this.b).setInt("preferences_fc_max_repeat_interval", 500, true);

            // The back entry's value holds two key names joined by a comma inside the ';' value
            // field.
            String funcKeysStr = "OpenShortcutDialog;" + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_F2) + "|back;"
                    + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BACK) + ","
                    + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_ESCAPE);
            ((ShortcutSettings) this.b).setString("preferences_fc_function_keys", funcKeysStr, true);
        }
    }

    public FunctionKeyStore(final String path) throws IOException {
        this.a = new Properties();
        // For the path "/data" the file path becomes "/data/autoupdateinfo.xml" with the platform
        // separator.
        this.b = StringHelpers.appendToString(StringHelpers.builderOf(path), File.separator, "autoupdateinfo.xml");
        loadProperties();
    }

    public FunctionKeyStore(IBinder binder, Bundle extras) {
        // The Messenger wraps the binder, and sendRequest() sends through it.
        this.a = new Messenger(binder);
        this.b = extras;
    }

    /**
     * Only valid on the path variant, where a is a Properties set and b the file path.
     */
    public final void loadProperties() throws IOException {
        File fin = new File((String)this.b);
        // When the file is missing, stale hash and client version keys are blanked, and storeProperty() then
        // creates the file and writes them out.
        if (fin.exists()) {
            // loadFromXML adds the file's entries to those already in memory and replaces values
            // for keys that repeat.
            try (FileInputStream fis = new FileInputStream(fin)) {
                ((Properties)this.a).loadFromXML(fis);
            } catch(FileNotFoundException fnfe) {
                // Errors are logged and rethrown, so the path constructor fails as well.
                FileLog.errorWithException("AutoUpdate", "Error in loadProperties. Will not be able to store or fetch values. Default values will be used.", fnfe);
                throw fnfe;
            } catch(InvalidPropertiesFormatException ipfe) {
                FileLog.errorWithException("AutoUpdate", "Error in loadProperties. Will not be able to store or fetch values. Default values will be used.", ipfe);
                throw ipfe;
            } catch(IOException ioe) {
                FileLog.errorWithException("AutoUpdate", "Error in loadProperties. Will not be able to store or fetch values. Default values will be used.", ioe);
                throw ioe;
            }
        } else {
            // Right after the path constructor the Properties set is still empty, so these checks
            // are false and nothing is written at that point.
            if (((Properties) this.a).containsKey("apkFileHash")) {
                this.storeProperty("apkFileHash", "");
            }
            if (((Properties) this.a).containsKey("apkFileClientVersion")) {
                this.storeProperty("apkFileClientVersion", "");
            }
        }
    }

    /**
     * Only valid on the binder variant, where a is the Messenger.
     */
    public final void sendRequest(int what, Bundle data, Messenger replyTo) throws RemoteException {
        Message message = Message.obtain();
        message.what = what;
        // arg1 is always 1, and replyTo lets the receiver answer.
        message.arg1 = 1;
        message.setData(data);
        message.replyTo = replyTo;
        ((Messenger)this.a).send(message);
    }

    /**
     * Only valid on the path variant, which holds the Properties set and file path.
     */
    public final void storeProperty(String key, String value) throws IOException {
        ((Properties)this.a).setProperty(key, value);
        // The in-memory value is already set, so it stays changed even if the write below fails.
        try {
            File fout = new File((String)this.b);
            // A missing file is created first. If creation fails, the path is logged and the error
            // rethrown.
            if (!fout.exists()) {
                try {
                    fout.createNewFile();
                } catch(IOException ioe) {
                    FileLog.errorWithException("AutoUpdate", "Error in storeProperties. Error creating new AutoUpdate properties file: " + (String)this.b, ioe);
                    throw ioe;
                }
            }
            // storeToXML writes the whole Properties set, so the file is replaced with every key
            // in memory, not just the one changed.
            FileOutputStream fos = new FileOutputStream(fout);
            ((Properties)this.a).storeToXML(fos, null);
            fos.close();
        } catch(FileNotFoundException fnfe) {
            FileLog.errorWithException("AutoUpdate", "Error in storeProperties", fnfe);
            throw fnfe;
        } catch(IOException ioe) {
            FileLog.errorWithException("AutoUpdate", "Error in storeProperties", ioe);
            throw ioe;
        }
    }

    /**
     * Leaves a and b null, so the instance methods, which cast and dereference them, cannot be
     * used on it; only the static helpers apply.
     */
    public FunctionKeyStore() {}
}
