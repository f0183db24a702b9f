/*
 * Names the stages of an update, from idle through checking, downloading and installing.
 */
package app.update;

public enum UpdateState {
    None,
    NotifyCheckingForUpdate,
    HasUpdate,
    DownloadFiles,
    CancelDownload,
    StartInstall,
}
