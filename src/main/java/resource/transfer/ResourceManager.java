/*
 * Coordinates resource downloads on the UI side. A Handler feeds messages to handleMessage: each
 * finished batch advances the progress dialog and notifies its listeners, and a final message
 * closes the dialog and shows the worker's initial screen. Cancelling the dialog flags every
 * active FileFetchSession so their copy loops stop. Downloaded bytes are recorded in storage and
 * written into cacheDir under the transfer's name.
 */
package resource.transfer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import app.client.handlers.ScreenLayout;
import app.log.FileLog;
import app.model.TransferResult;
import app.settings2.ResourceDbHelper;
import app.settings2.SystemSettingsManager;

import https.RequestParams;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;

public final class ResourceManager implements Handler.Callback, DialogInterface.OnCancelListener {
    public ArrayList activeSessions;
    public Context context;
    public RequestParams connectionParams;
    public File cacheDir;
    public Handler handler;
    // Changed under the manager's lock; volatile so the waiting worker sees each change.
    public volatile int pendingCount;
    public ProgressDialog progressDialog;
    public SystemSettingsManager storage;
    public TreeMap sessions;
    public ResourceWorker worker;

    /**
     * Lowercases the location and strips hyphens, spaces, .bmp and .png. For example,
     * "$Icon-1.png,s" becomes "$icon1,s" and then "extend__res_icon1_s". "$logo" has no comma and
     * gets type m, giving "extend__res_logo_m", while "My Pic.bmp" gives "extend__mypic".
     */
    public static String toResourceName(String location) {
        String lowerCase = location.toLowerCase(Locale.ROOT);
        String slug = lowerCase.replace("-", "").replace(" ", "").replace(".bmp", "").replace(".png", "");
        if (slug.startsWith("$")) {
        	String[] split = slug.split(",");
            String type = split.length > 1 ? split[1] : "m";
            return "extend__res_" + split[0].substring(1) + "_" + type;
        }
        return "extend__" + slug;
    }

    /**
     * Throws IOException when the name's canonical path falls outside the base directory, as for
     * "../x", instead of returning a file.
     */
    private File resolveCacheFile(String name) throws IOException {
        File base = this.cacheDir != null ? this.cacheDir : new File("");
        File file = new File(this.cacheDir, name);
        String basePath = base.getCanonicalPath();
        // The trailing separator keeps a sibling directory such as "cache2" from matching a base
        // of "cache".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!file.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Invalid resource name: " + name);
        }
        return file;
    }

    public final void saveResource(TransferResult transfer) {
        BufferedOutputStream stream = null;
        try {
            // Resolved first, so a rejected name stops before storage or the disk is touched.
            File cacheFile = resolveCacheFile(transfer.message);
            this.storage.saveResource(transfer);
            // Any existing file is removed before the new bytes are written.
            if (cacheFile.exists()) {
            	cacheFile.delete();
            }
            stream = new BufferedOutputStream(new FileOutputStream(cacheFile));
            stream.write(transfer.data);
        } catch (Exception ioe) {
            // Any failure is only logged; the caller is not told that the save failed.
            FileLog.error("ResourceManager", ioe.getMessage());
        } finally {
	        if (stream != null) {
	            try {
	                stream.flush();
	                stream.close();
	            } catch (IOException ex3) {
	            }
	        }
        }
    }
    
    @Override
    public final void finalize() throws Throwable {
        ((ResourceDbHelper) this.storage.dbHelper).close();
        super.finalize();
    }

    @Override
    public final boolean handleMessage(Message message) {
        // Message 1 marks the end of loading; the cast requires the worker to be a ScreenLayout.
        if (message.what == 1) {
            this.progressDialog.dismiss();
            ScreenLayout layout = (ScreenLayout) this.worker;
            layout.displayScreen(layout.initialScreen, -1);
        } else if (message.what == 2) {
            this.progressDialog.setProgress(this.progressDialog.getProgress() + 1);
            try {
                ((ResourceBatch) message.obj).dispatch();
            } catch (Exception ex) {
                FileLog.error("ResourceManager", ex.toString());
            }
        }
        return true;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Locked on the list itself, so this runs exclusively with any other code that
        // synchronizes on activeSessions.
        synchronized (this.activeSessions) {
            Iterator it = this.activeSessions.iterator();
            while (it.hasNext()) {
                ((FileFetchSession) it.next()).cancelled = true;
            }
            // The flagged sessions leave their copy loops the next time they check the flag.
            this.activeSessions.clear();
        }
    }
}
