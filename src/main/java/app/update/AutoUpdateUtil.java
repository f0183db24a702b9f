/*
 * Builds and maintains the local state for auto-update. It lists the settings files and the APK
 * with SHA-256 hashes so they can be compared against a server, and it manages the download folder
 * under the settings base directory. collectFiles and isSystemFile share one rule for which files
 * count: the names from SettingsStore, plus each system settings file name under system_settings.
 * saveApkInfo records the downloaded APK's hash and a client version in a property store in the
 * autoupdate folder, and getApkHash reads them back. So saveApkInfo must run before getApkHash can
 * return a non-empty hash.
 */
package app.update;

import android.content.Context;
import android.support.v4.media.FunctionKeyStore;

import app.drawable.FormUtils;
import app.settings2.DefaultSystem;
import app.settings2.DeviceConfig;
import app.settings2.SettingsStore;
import app.settings2.SystemSettingsAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

public abstract class AutoUpdateUtil {
    /**
     * Relative to the settings base directory; getDownloadDir prefixes it with the base directory,
     * giving base/autoupdate/downloads.
     */
    public static final String downloadDir = "autoupdate" + File.separator + "downloads";

    public static boolean busy = false;

    /**
     * Name prefix of the server's auto-update screens, which never get an AutoPost.
     */
    public static final String screenPrefix = "AutoUpdate";

    /**
     * Set when the server starts a download of update files.
     */
    public static boolean updating = false;

    /**
     * Turns an absolute path into one relative to baseDir by dropping baseDir plus the separator,
     * e.g. path /base/a.settings with baseDir /base gives a.settings. path must start with that
     * prefix; a path shorter than the prefix throws StringIndexOutOfBoundsException.
     */
    public static void addEntry(ArrayList<FileEntry> items, String path, String baseDir, String hash) {
        String relativePath = path.substring((baseDir + File.separator).length());

        items.add(new FileEntry(relativePath, hash));
    }

    /**
     * Empties the download folder but keeps the folder itself; nothing happens if the folder does
     * not exist.
     */
    public static void clearDownloads(Context context) {
        File dir = new File(getDownloadDir(context));
        if (dir.exists()) {
            for (File child : dir.listFiles()) {
                deleteRecursive(child);
            }
        }
    }

    public static void deleteApk(Context context) {
        String path = AutoUpdateUtil.getDownloadDir(context);
        File apkFile = new File(path + File.separator + "x2client.apk");

        apkFile.delete();
    }

    /**
     * Deletes children first, since File.delete fails on a directory that still has entries.
     */
    public static void deleteRecursive(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursive(child);
            }
        }

        file.delete();
    }

    /**
     * True when a downloaded APK file is present in the download folder; deleteApk removes that
     * same file.
     */
    public static boolean hasApk(Context context) {
        String path = AutoUpdateUtil.getDownloadDir(context);
        File apkFile = new File(path + File.separator + "x2client.apk");

        if (apkFile.exists()) return true;

        return false;
    }

    /**
     * Returns one entry per settings file present in the base or custom directory, with the APK
     * entry last. Each entry's path is relative to the base directory even when only the custom
     * copy exists. The hash is taken from the custom copy whenever there is one, and from the base
     * file otherwise.
     */
    public static ArrayList<FileEntry> collectFiles(Context context) throws Exception {
        ArrayList<FileEntry> items = new ArrayList<FileEntry>();
        ArrayList<FileEntry> list = new ArrayList<FileEntry>();

        String remoteDir = SettingsStore.getBaseDir(context);
        String customDir = SettingsStore.getCustomDir(context);
        String localDir = SettingsStore.getBaseDir(context);
        getAutoUpdateDir(context);

        ArrayList<String> filelist = SettingsStore.getSettingsFileNames();
        // The recent-users settings file is left out, so it never appears in the list sent for
        // comparison.
        if (filelist.contains("terminal_recent_users.settings")) {
            filelist.remove("terminal_recent_users.settings");
        }

        //First check if App has settings files in the base dir
        for (String file : filelist) {
            File fileSystem = new File(localDir + File.separator + file);
            if (fileSystem.exists()) {
                //Exists a file in base directory, check if a version exists in custom dir
                File fileCustom = new File(customDir + File.separator + file);
                if (fileCustom.exists()) {
                    String customHash = FormUtils.sha256Hex(fileCustom);

                    addEntry(items, fileSystem.getAbsolutePath(), remoteDir, customHash);
                } else {
                    String systemHash = FormUtils.sha256Hex(fileSystem);
                    addEntry(items, fileSystem.getAbsolutePath(), remoteDir, systemHash);
                }
            } else {
                //Not in base dir, check if it exists in custom dir.
                File fileCustom = new File(customDir + File.separator + file);
                if (fileCustom.exists()) {
                    String hash = FormUtils.sha256Hex(fileCustom);
                    addEntry(items, fileSystem.getAbsolutePath(), remoteDir, hash);
                }
            }
        }

        //Check if App has system AppSettings files in ../system_settings dir
        ArrayList<DeviceConfig> configs = new SystemSettingsAdapter(context, false).loadAllSettings();
        // Applies the same base-versus-custom rule to each system settings file under the
        // system_settings subfolder.
        for (DeviceConfig deviceConfig : configs) {
            File fileSystem = new File(localDir + File.separator + "system_settings" + File.separator + ((DefaultSystem) deviceConfig.payload).fileName);
            if (fileSystem.exists()) {
                //Exists a file in base directory, check if a version exists in custom dir
                File fileCustom = new File(customDir + File.separator + "system_settings" + File.separator + ((DefaultSystem) deviceConfig.payload).fileName);

                if (fileCustom.exists()) {
                    String customHash = FormUtils.sha256Hex(fileCustom);

                    addEntry(items, fileSystem.getAbsolutePath(), remoteDir, customHash);
                } else {
                    String systemHash = FormUtils.sha256Hex(fileSystem);
                    addEntry(items, fileSystem.getAbsolutePath(), remoteDir, systemHash);
                }
            } else {
                //Check if exists in custom dir
                File fileCustom = new File(customDir + File.separator + "system_settings" + File.separator + ((DefaultSystem) deviceConfig.payload).fileName);
                if (fileCustom.exists()) {
                    String hash = FormUtils.sha256Hex(fileCustom);
                    addEntry(items, fileSystem.getAbsolutePath(), remoteDir, hash);
                }
            }
        }

        // AppSettings settings files
        list.addAll(items);

        //APK file and hash
        String hash = getApkHash(context, null);
        // The APK hash comes from the stored property, not from a file on disk, so it is empty
        // until saveApkInfo has run.
        FileEntry item = new FileEntry("x2client.apk", hash);
        list.add(item);

        return list;
    }


    public static String getAutoUpdateDir(Context context) {
        return SettingsStore.getBaseDir(context) + File.separator + "autoupdate";
    }

    public static String getDownloadDir(Context context) {
        return SettingsStore.getBaseDir(context) + File.separator + downloadDir;
    }

    /**
     * With a null version, returns the stored APK hash, or an empty string if none is stored. With
     * a version, returns an empty string unless a stored client version exists and equals it
     * ignoring case.
     */
    public static String getApkHash(Context context, String version) throws IOException {
        String autoUpdateDir = getAutoUpdateDir(context);

        FunctionKeyStore hashStore = new FunctionKeyStore(autoUpdateDir);
        if (version != null) {
            hashStore.loadProperties();
            String clientVersion = ((Properties) hashStore.a).getProperty("apkFileClientVersion", null);
            if (clientVersion == null || !version.equalsIgnoreCase(clientVersion)) {
                return "";
            }
        }

        // No version asked for, or it matches the stored one
        hashStore.loadProperties();

        return ((Properties) hashStore.a).getProperty("apkFileHash", "");
    }

    /**
     * path is relative to baseDir. It counts as a system file when it names one of the settings
     * files, or system_settings plus a system settings file name; this is the same set that
     * collectFiles reports.
     */
    public static boolean isSystemFile(Context context, String path, String baseDir) {
        path = baseDir + File.separator + path;

        ArrayList<String> filelist = SettingsStore.getSettingsFileNames();
        for (String file : filelist) {
            if (path.equals(baseDir + File.separator + file)) {
                return true;
            }
        }

        ArrayList<DeviceConfig> configs = new SystemSettingsAdapter(context, false).loadAllSettings();
        for (DeviceConfig deviceConfig : configs) {
            if (path.equals(baseDir + File.separator + "system_settings" + File.separator + ((DefaultSystem) deviceConfig.payload).fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the file at currentFilePath to path resolved under remoteDir, creating missing parent
     * folders first and overwriting any existing destination.
     */
    public static void copyFile(String path, String currentFilePath, String remoteDir) throws IOException {
        InputStream in = new FileInputStream(currentFilePath);

        path = remoteDir + File.separator + path;

        File destFile = new File(path);
        if (!destFile.exists()) {
            destFile.getParentFile().mkdirs();
            destFile.createNewFile();
        }
        OutputStream out = new FileOutputStream(destFile);
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of stream, which ends the loop; with a 1024-byte buffer, a return
        // of 0 does not occur.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Hashes the downloaded APK and stores that hash and a fixed client version string where
     * getApkHash reads them. Throws IllegalArgumentException if no APK has been downloaded.
     */
    public static void saveApkInfo(Context context) throws Exception {
        //Store new APK hash and client version
        String apkPath = AutoUpdateUtil.getDownloadDir(context);
        File apkFile = new File(apkPath + File.separator + "x2client.apk");
        if (!apkFile.exists()) {
            throw new IllegalArgumentException("file: " + apkFile.getName() + " doesn't exist!");
        }
        String apkHash = FormUtils.sha256Hex(apkFile);
        String clientVersion = "100.0.0.5";
        FunctionKeyStore hashStore = new FunctionKeyStore(AutoUpdateUtil.getAutoUpdateDir(context));
        hashStore.storeProperty("apkFileHash", apkHash);
        hashStore.storeProperty("apkFileClientVersion", clientVersion);
    }
}
