/*
 * Abstract base for media-browser connection callbacks: subclasses implement connected, failed and
 * suspended events. It builds its platform callback object when constructed and holds the internal
 * callback that MediaBrowserWrapper registers.
 */
package android.support.v4.media;

public abstract class MediaBrowserConnectionCallback {
    /**
     * Null until setInternalConnectionCallback() is called; MediaBrowserWrapper sets it to itself
     * in its constructor.
     */
    MediaBrowserCompat.ConnectionCallback.ConnectionCallbackInternal mConnectionCallbackInternal;
    final Object mConnectionCallbackObj;

    /**
     * The callback object exists from construction, so MediaBrowserWrapper can pass it to MediaBrowser.
     */
    public MediaBrowserConnectionCallback() {
        this.mConnectionCallbackObj = new p_2(new c(this));
    }

    public abstract void onConnected();

    public abstract void onConnectionFailed();

    public abstract void onConnectionSuspended();

    public void setInternalConnectionCallback(MediaBrowserCompat.ConnectionCallback.ConnectionCallbackInternal callback) {
        this.mConnectionCallbackInternal = callback;
    }
}
