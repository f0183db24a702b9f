package android.support.v4.media;

public abstract class d {
    b mConnectionCallbackInternal;
    final Object mConnectionCallbackObj;

    /**
     * The callback object exists from construction, so f_2 can pass it to MediaBrowser.
     */
    public d() {
        this.mConnectionCallbackObj = new p_2(new c(this));
    }

    public abstract void onConnected();

    public abstract void onConnectionFailed();

    public abstract void onConnectionSuspended();

    public void setInternalConnectionCallback(b callback) {
        this.mConnectionCallbackInternal = callback;
    }
}
