/*
 * Callbacks for update stages; onHasUpdate fires after a successful download pass.
 */
package app.update;

public interface UpdateListener {
    void onCheckingForUpdate();
    void onHasUpdate();
    void onDownloadFiles();
    void onCancelDownload();
    void onError(String message);
    void onStartInstall();
    void onNoUpdate();
}
