/*
 * Fetches settings text on a background thread by trying up to five URLs in order and stopping at
 * the first download whose result has no error. AsyncTask then passes the returned DownloadResult
 * to onPostExecute on the UI thread. On success the data and its format go back to the importing
 * activity as its result and that activity finishes; on failure the error is logged and a toast is
 * shown. The message of each failed attempt is joined with " | ", so the final error lists every
 * failure.
 */
package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.media.StringHelpers;
import android.support.v4.media.session.SettingsLoader;
import android.widget.Toast;

import androidx.constraintlayout.core.state.TokenRefreshCallback;

import com.consafelogistics.x2client.R;

import e.client.ImportSettingsActivity;

import app.log.FileLog;

import java.io.FileNotFoundException;

public final class SettingsDownloadTask extends AsyncTask {
    public final SettingsLoader settingsFetcher;
    public final TokenRefreshCallback host;

    public SettingsDownloadTask(SettingsLoader settingsFetcher, TokenRefreshCallback host) {
        super();
        this.settingsFetcher = settingsFetcher;
        this.host = host;
    }

    /**
     * Every fallback URL must be non-null, because each one is lowercased before it is fetched.
     * Only an Extend import has none (null fallbackUrl); it stops after the primary URL.
     */
    public final Object doInBackground(Object[] params) {
        // Only the first parameter is read, and it must be a SettingsUrls.
        SettingsUrls urls = (SettingsUrls)params[0];
        String url1 = urls.primaryUrl;
        String url2 = urls.fallbackUrl;
        String errors = null;
        DownloadResult result = null;
        if(url1 != null && !url1.isEmpty() && !url1.equalsIgnoreCase(url2)) {
            FileLog.info("ImportSystemSettings", "Download settings from URL: " + url1.toLowerCase());
            // Each URL is lowercased both in the log line and in the request itself.
            result = settingsFetcher.downloadSettings(url1.toLowerCase());
            if(result.error == null) {
                return result;
            }
            errors = "null" + result.error.getMessage() + " | ";
            // Extend imports have no fallback URLs; the primary URL's failure is the result.
            if(url2 == null) {
                return result;
            }
        }

        FileLog.info("ImportSystemSettings", "Download settings from URL: " + url2.toLowerCase());
        result = settingsFetcher.downloadSettings(url2.toLowerCase());
        if(result.error == null) {
            return result;
        }

        // Each failure's message is appended with a trailing separator, so after failures A and B
        // the text ends in "A | B | ".
        errors = StringHelpers.builderOf(errors).append(result.error.getMessage()).append(" | ").toString();
        String url3 = urls.secondFallbackUrl;
        FileLog.info("ImportSystemSettings", "Download settings from URL: " + url3.toLowerCase());
        result = settingsFetcher.downloadSettings(url3.toLowerCase());
        if(result.error == null) {
            return result;
        }

        errors = StringHelpers.builderOf(errors).append(result.error.getMessage()).append(" | ").toString();
        String url4 = urls.thirdFallbackUrl;
        FileLog.info("ImportSystemSettings", "Download settings from URL: " + url4.toLowerCase());
        result = settingsFetcher.downloadSettings(url4.toLowerCase());
        if(result.error == null) {
            return result;
        }

        errors = StringHelpers.builderOf(errors).append(result.error.getMessage()).append(" | ").toString();
        String url5 = urls.fourthFallbackUrl;
        FileLog.info("ImportSystemSettings", "Download settings from URL: " + url5.toLowerCase());
        result = settingsFetcher.downloadSettings(url5.toLowerCase());
        if(result.error == null) {
            return result;
        }

        errors = StringHelpers.builderOf(errors).append(result.error.getMessage()).append(" | ").toString();
        // When every URL fails, the result carries no data, so its format is DoesNotMatter. A
        // missing file at the last URL keeps its FileNotFoundException type.
        return new DownloadResult(null, "Could not download settings from any provided URL!", result.error instanceof FileNotFoundException ? new FileNotFoundException(errors) : new Exception(errors), SettingsFormat.DoesNotMatter);
    }

    public final void onCancelled() {
    }

    /**
     * Runs on the UI thread with the value returned by doInBackground; the activity is taken from
     * the host callback.
     */
    public final void onPostExecute(Object result) {
        DownloadResult downloadResult = (DownloadResult)result;
        String data = downloadResult.data;
        ImportSettingsActivity holder = (ImportSettingsActivity)host.a;
        Exception error = downloadResult.error;
        // On success the text and its SettingsFormat go into the "ImportOutputData" and
        // "ImportOutputDataType" extras, and RESULT_OK is set before the activity finishes.
        if(error == null) {
            Toast.makeText(holder, holder.getString(R.string.fetching_settings_succeeded), Toast.LENGTH_SHORT).show();
            Intent resultIntent = new Intent();
            resultIntent.putExtra("ImportOutputData", data);
            resultIntent.putExtra("ImportOutputDataType", downloadResult.dataType);
            holder.setResult(Activity.RESULT_OK, resultIntent);
            holder.finish();
        } else {
            // On failure the activity stays open. A FileNotFoundException selects the
            // no-settings-found text, and any other error selects the generic failure text.
            FileLog.errorWithException("ImportSettings", downloadResult.message, error);
            Toast.makeText(holder, holder.getString(error instanceof FileNotFoundException ? R.string.fetching_settings_no_settings_found : R.string.fetching_settings_failed), Toast.LENGTH_LONG).show();
        }
    }

    public final void onProgressUpdate(Object[] values) {
    }
}
