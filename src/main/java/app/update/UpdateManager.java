/*
 * Keeps the state of an update cycle between a background download and later calls on the main
 * thread. downloadFiles runs on the download task's thread, empties pendingFiles and returns a
 * ListResult. After a failed run, notifyFinished moves resultMessage into pendingMessage and calls
 * reportError, which logs it and calls onCancelDownload on each listener. installFiles merges the
 * caller's list with pendingFiles, copies or deletes each file, then calls either onDownloadFiles
 * or onCheckingForUpdate on every listener. An exception anywhere becomes pendingMessage and goes
 * through reportError.
 */
package app.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import app.drawable.FormUtils;
import app.layout.LayoutManager;
import app.layout.XmlUtils;
import app.log.FileLog;
import app.model.ClientHelper;
import app.settings2.SettingsStore;

import https.ClientFiles;
import https.RequestParams;
import https.UpdateFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Runs the server-driven update: downloads the listed files into the auto-update download folder
 * (AutoUpdateUtil.getDownloadDir), installs them into the settings base folder, deletes files the
 * server drops and starts the installation of a downloaded APK. Results go to the listeners, whose
 * callbacks ClientLayout turns into events for the server: onHasUpdate (download finished),
 * onCancelDownload (update failed), onDownloadFiles (APK installation started) and
 * onCheckingForUpdate (installation finished).
 */
public final class UpdateManager {
    /**
     * Compared ignoring case in installFiles; the APK is never copied into the settings folder,
     * and an UpdateOrCreate entry with this name only marks that the package installer should be
     * started.
     */
    private static final String APK_NAME = "x2client.apk";

    /**
     * A plain ArrayList; every loop over it works on a copy, so a listener may add or remove
     * listeners from inside its callback.
     */
    public final ArrayList<UpdateListener> listeners = new ArrayList<>();
    public final Context context;
    public final ClientHelper helper;
    // A failure waiting to be reported; while set, new screens are not built
    public String pendingMessage = "";
    public RequestParams connectionConfig;
    public boolean downloading;
    /**
     * Polled by downloadFiles before each file; while it is null the download cannot be cancelled.
     */
    public AsyncTask downloadTask;
    // Files to delete on StartInstall
    public Collection<UpdateInfo> installFiles;
    public boolean ready;
    public String resultMessage;
    // Files downloaded and waiting for StartInstall
    public final Collection<FileEntry> pendingFiles = Collections.synchronizedList(new ArrayList<FileEntry>());

    /**
     * helper gives the login token sent with the downloads; it may be null when no session runs.
     */
    public UpdateManager(Context context, ClientHelper helper) {
        this.context = context;
        this.helper = helper;
    }

    /**
     * Runs on the download task's thread. Each UpdateOrCreate file is fetched from
     * serverUrl/baseUrl/name into the download folder under its name; Delete files are skipped.
     * The result lists the downloaded files with their SHA-256 hashes, or carries the error text of
     * the first failure. A cancelled task stops before the next file.
     */
    public ListResult downloadFiles(ClientFiles files) {
        // Holds only completed files, so a failed or cancelled run still returns what was already
        // written.
        ArrayList<FileEntry> downloaded = new ArrayList<>();
        // The download folder was emptied for this download, so files kept from an earlier one
        // (downloaded, then cancelled) are gone and must not be installed.
        this.pendingFiles.clear();
        String downloadDir = AutoUpdateUtil.getDownloadDir(this.context);
        for (Object item : files.getFiles()) {
            UpdateFile file = (UpdateFile) item;
            // Action 1 is UpdateOrCreate; every other action, Delete included, downloads nothing
            // and is left to installFiles.
            if (file.action != 1) {
                continue;
            }
            // Checked only before a file starts, so a cancel takes effect at the next file to
            // download.
            if (this.downloadTask != null && this.downloadTask.isCancelled()) {
                return new ListResult(downloaded, "Download cancelled");
            }
            String url = fileUrl(files.serverUrl, file.baseUrl, file.name);
            File target = new File(downloadDir + File.separator + file.name);
            try {
                FileLog.info("UpdateManager", "Downloading " + url);
                target.getParentFile().mkdirs();
                // The helper's token is read through its LayoutManager type; with no helper the
                // request goes without a token.
                InputStream in = XmlUtils.openImageStream(url, this.helper != null ? ((LayoutManager) this.helper).token : null);
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                downloaded.add(new FileEntry(file.name, FormUtils.sha256Hex(target)));
            } catch (Exception e) {
                FileLog.errorWithException("UpdateManager", "Could not download " + url, e);
                // Any exception ends the whole run; the message names the file, as in "Could not
                // download a.txt: " followed by the exception text.
                return new ListResult(downloaded, "Could not download " + file.name + ": " + e.getMessage());
            }
        }
        return new ListResult(downloaded, "");
    }

    /**
     * Joins the non-empty parts with single slashes. A part that is a full http(s) URL replaces
     * what came before it.
     */
    private static String fileUrl(String serverUrl, String baseUrl, String name) {
        StringBuilder url = new StringBuilder();
        // Example: serverUrl srv, baseUrl /upd/ and name sub\a b.txt give srv/upd/sub/a%20b.txt;
        // backslashes become slashes, and characters other than slashes that Uri.encode does not
        // allow are percent-encoded.
        for (String part : new String[] {serverUrl, baseUrl, Uri.encode(name.replace('\\', '/'), "/")}) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            // An absolute part discards everything before it, so an absolute baseUrl makes
            // serverUrl irrelevant.
            if (part.startsWith("http://") || part.startsWith("https://")) {
                url.setLength(0);
            } else if (url.length() > 0) {
                // Adds a slash only when the previous part lacks one and drops this part's leading
                // slashes, giving exactly one separator.
                if (url.charAt(url.length() - 1) != '/') {
                    url.append('/');
                }
                while (part.startsWith("/")) {
                    part = part.substring(1);
                }
            }
            url.append(part);
        }
        return url.toString();
    }

    /**
     * Tells the listeners the update failed. pendingMessage is kept and reported with onError when
     * the server's next UpdateInformation arrives.
     */
    public void reportError() {
        FileLog.error("UpdateManager", "Auto update failed: " + this.pendingMessage);
        for (UpdateListener listener : new ArrayList<>(this.listeners)) {
            listener.onCancelDownload();
        }
    }

    /**
     * Called on the main thread when a download ended with the error in resultMessage.
     */
    public void notifyFinished() {
        this.downloading = false;
        // Copied before reportError, which logs and reports pendingMessage, not resultMessage.
        this.pendingMessage = this.resultMessage;
        reportError();
    }

    /**
     * Installs an update: UpdateOrCreate files are copied from the download folder into the
     * settings base folder, Delete files are removed, then the files downloaded since the last
     * install (pendingFiles) are copied too. A custom copy of an installed or deleted file is
     * removed so the new state takes effect. A downloaded APK is then handed to the package
     * installer and the listeners get onDownloadFiles; otherwise they get onCheckingForUpdate.
     */
    public void installFiles(Collection<UpdateInfo> files) {
        String downloadDir = AutoUpdateUtil.getDownloadDir(this.context);
        String baseDir = SettingsStore.getBaseDir(this.context);
        String customDir = SettingsStore.getCustomDir(this.context);
        boolean hasApk = false;
        try {
            ArrayList<UpdateFile> toInstall = new ArrayList<>();
            // With no list from the caller, only pendingFiles are installed; the caller's
            // collection is locked while it is copied, as iterating a synchronized collection
            // requires.
            if (files != null) {
                synchronized (files) {
                    for (UpdateInfo info : files) {
                        toInstall.add(info.file);
                    }
                }
            }
            synchronized (this.pendingFiles) {
                for (FileEntry entry : this.pendingFiles) {
                    // Pending entries become action 1 with an empty base URL; a name in both lists
                    // is processed twice.
                    toInstall.add(new UpdateFile(entry.path, "", 1));
                }
                this.pendingFiles.clear();
            }
            for (UpdateFile file : toInstall) {
                // The APK name is checked before the action, so an APK entry with a Delete action
                // is neither deleted nor installed.
                if (file.name.equalsIgnoreCase(APK_NAME)) {
                    if (file.action == 1) {
                        hasApk = true;
                    }
                    continue;
                }
                if (file.action == 1) {
                    FileLog.info("UpdateManager", "Installing " + file.name);
                    AutoUpdateUtil.copyFile(file.name, downloadDir + File.separator + file.name, baseDir);
                } else {
                    FileLog.info("UpdateManager", "Deleting " + file.name);
                    new File(baseDir + File.separator + file.name).delete();
                }
                new File(customDir + File.separator + file.name).delete();
            }
            // The installer starts only if the list named the APK and AutoUpdateUtil.hasApk also
            // confirms it.
            if (hasApk && AutoUpdateUtil.hasApk(this.context)) {
                File apk = new File(downloadDir + File.separator + APK_NAME);
                // The authority must match a FileProvider declared in the manifest; otherwise
                // getUriForFile throws IllegalArgumentException and the catch below reports a
                // failed installation.
                Uri uri = FileProvider.getUriForFile(this.context, "com.consafelogistics.x2client.provider", apk);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // The read grant lets the installer open the content URI; NEW_TASK is needed
                // because the context need not be an Activity.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                // Cleared by ChooseSystemsActivity; still set there means the installation did not
                // finish.
                AutoUpdateUtil.busy = true;
                this.context.startActivity(intent);
                for (UpdateListener listener : new ArrayList<>(this.listeners)) {
                    listener.onDownloadFiles();
                }
            } else {
                for (UpdateListener listener : new ArrayList<>(this.listeners)) {
                    listener.onCheckingForUpdate();
                }
            }
        } catch (Exception e) {
            FileLog.errorWithException("UpdateManager", "Installation failed", e);
            this.pendingMessage = "Installation failed: " + e.getMessage();
            reportError();
        }
    }
}
