/*
 * Base class for a settings file stored as Properties XML, either under a custom directory or
 * directly in the base directory chosen by getBaseDir. The constructor builds both paths and calls
 * load(), which reads the custom file if present, else the base file, and otherwise calls the
 * subclass's initDefaults(). Subclasses queue defaults with setters whose last argument is false,
 * then call save(), which writes settings plus changed pending values to the custom file and
 * reloads it.
 */
package app.settings2;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import app.log.FileLog;
import app.ui.ViewHelpers;

import com.consafelogistics.x2client.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

/**
 * initDefaults() and onLoaded() can run from this constructor, before the subclass constructor
 * body, so they must not rely on subclass fields.
 */
public abstract class SettingsStore {
    public final Context context;
    /**
     * Values as read from disk; the getters read only this, so queued values stay invisible until
     * save() has written and reloaded them.
     */
    public final Properties settings;
    // Changes collected until save() writes them
    public final Properties pendingSettings;
    public final String filesPath;
    public final String customPath;

    public SettingsStore(Context context, String fileName) {
        this.context = context;
        this.settings = new Properties();
        this.pendingSettings = new Properties();
        String baseDir = getBaseDir(context);
        String customDir = getCustomDir(context);
        (new File(customDir)).mkdirs();
        this.filesPath = android.support.v4.media.StringHelpers.appendToString(new StringBuilder().append(baseDir), File.separator, fileName);
        this.customPath = customDir + File.separator + fileName;
        load();
    }

    public static String getBaseDir(Context context) {
        File result = "mounted".equals(Environment.getExternalStorageState()) ? context.getExternalFilesDir(null) : context.getFilesDir();
        return result.toString();
    }

    public static String getCustomDir(Context context) {
        return android.support.v4.media.StringHelpers.appendToString(new StringBuilder().append(getBaseDir(context)), File.separator, "custom");
    }

    public static ArrayList getSettingsFileNames() {
        ArrayList result = new ArrayList();
        int[] ids = ViewHelpers.copyIds(19);

        for (int id : ids) {
            result.add(android.support.v4.media.StringHelpers.settingsName(id).concat(".settings"));
        }

        return result;
    }

    public abstract void initDefaults();

    public abstract void onLoaded();

    public final boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.parseBoolean(this.settings.getProperty(key, String.valueOf(defaultValue)));
    }

    /**
     * Argument order is default first, then key. A stored value that is not a decimal integer
     * makes Integer.parseInt throw NumberFormatException; e.g. getInt(60000,
     * "preferences_read_timeout") gives 60000 only when the key is absent.
     */
    public final int getInt(int defaultValue, String key) {
        return Integer.parseInt(this.settings.getProperty(key, String.valueOf(defaultValue)));
    }

    public final void load() {
        File fi = new File(this.customPath);
        if (!fi.exists()) {
            fi = new File(this.filesPath);
        }

        if (fi.exists()) {
            try (FileInputStream fis = new FileInputStream(fi)) {
                // loadFromXML adds to the existing properties, so keys missing from the file keep
                // their earlier values in memory.
                this.settings.loadFromXML(fis);
                this.onLoaded();
            } catch (FileNotFoundException e) {
                // On a read error initDefaults() is not called, a toast is shown, and getters fall
                // back to their default arguments for missing keys.
                FileLog.errorWithException("Settings", "Error in loadSettings. Will not be able to store or fetch settings. Default values will be used.", e);
                Toast.makeText(context, context.getString(R.string.error_loading_settings), Toast.LENGTH_LONG).show();
            } catch (InvalidPropertiesFormatException e) {
                FileLog.errorWithException("Settings", "Error in loadSettings. Will not be able to store or fetch settings. Default values will be used.", e);
                Toast.makeText(context, context.getString(R.string.error_loading_settings), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                FileLog.errorWithException("Settings", "Error in loadSettings. Will not be able to store or fetch settings. Default values will be used.", e);
                Toast.makeText(context, context.getString(R.string.error_loading_settings), Toast.LENGTH_LONG).show();
            }
        } else {
            this.initDefaults();
        }

    }

    /**
     * Copies settings and writes only if some pending value differs from the current one. Example:
     * with settings empty, a pending "false" compares against null, so it is written; after the
     * reload the same "false" matches and a second save() writes nothing.
     */
    public final void save() {
        Properties localSettings = new Properties();
        localSettings.putAll(this.settings);
        boolean changed = false;
        Enumeration keys = this.pendingSettings.keys();

        while(keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if(!this.pendingSettings.get(key).equals(this.settings.get(key))) {
                localSettings.setProperty(key.toString(), this.pendingSettings.get(key).toString());
                changed = true;
            }
        }

        if (changed) {
            this.store(localSettings);
            this.load();
        }

    }

    /**
     * With persistImmediately true the value goes straight into settings and all of settings is
     * written at once, without pending values, reload or onLoaded(); with false it waits for
     * save().
     */
    public final void setString(String key, String value, boolean persistImmediately) {
        if (persistImmediately) {
            this.settings.setProperty(key, value);
            this.store(this.settings);
        } else {
            this.pendingSettings.setProperty(key, value);
        }

    }

    public final void setBoolean(String key, boolean value, boolean persistImmediately) {
        this.setString(key, String.valueOf(value), persistImmediately);
    }

    public final void setInt(String key, int value, boolean persistImmediately) {
        this.setString(key, String.valueOf(value), persistImmediately);
    }

    /**
     * Always writes to customPath, never filesPath, replacing its content. A failed file creation
     * is logged and rethrown, then caught below, so I/O failures end in a log entry and a toast,
     * not an exception to the caller.
     */
    public final void store(Properties preferences) {
        try {
            File fi = new File(this.customPath);
            if (!fi.exists()) {
                try {
                    fi.createNewFile();
                } catch (IOException e) {
                    FileLog.errorWithException("Settings", "Error in storePreferences. Error creating new settings file: " + this.customPath, e);
                    throw e;
                }
            }

            FileOutputStream fos = new FileOutputStream(fi);
            preferences.storeToXML(fos, null);
            fos.close();
        } catch (FileNotFoundException e) {
            FileLog.errorWithException("Settings", "Error in storePreferences", e);
            Toast.makeText(context, context.getString(R.string.error_saving_settings), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            FileLog.errorWithException("Settings", "Error in storePreferences", e);
            Toast.makeText(context, context.getString(R.string.error_saving_settings), Toast.LENGTH_LONG).show();
        }

    }
}
