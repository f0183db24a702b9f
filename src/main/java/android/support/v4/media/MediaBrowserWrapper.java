/*
 * Wraps a platform MediaBrowser for a service component, registering itself as the internal
 * callback of the given connection callback and passing root hints that carry a client version. It
 * keeps per-parent-id subscriptions and the current callbacks messenger, and drops child-load
 * callbacks from any other messenger.
 */
package android.support.v4.media;

import android.content.ComponentName;
import android.content.Context;
import android.media.browse.MediaBrowser;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.collection.ArrayMap;

public abstract class MediaBrowserWrapper implements MediaBrowserCompat.MediaBrowserImpl, MediaBrowserCompat.ConnectionCallback.ConnectionCallbackInternal {
    public FunctionKeyStore serviceBinderWrapper;
    public Messenger callbacksMessenger;
    public MediaSessionCompat.Token mediaSessionToken;
    public final a_2 handler = new a_2(this);
    /**
     * Keyed by parent id; onLoadChildren() looks ids up here.
     */
    public final ArrayMap subscriptions = new ArrayMap<>();
    public final Context context;
    public final Bundle rootHints;
    public final MediaBrowser browser;

    public MediaBrowserWrapper(Context context, ComponentName serviceComponent, MediaBrowserConnectionCallback callback) {
        this.context = context;
        this.rootHints = new Bundle();
        // The client version goes in the root hints handed to MediaBrowser.
        this.rootHints.putInt("extra_client_version", 1);
        // Set before MediaBrowser is built so connection callbacks route to this instance.
        callback.setInternalConnectionCallback(this);
        // The callback's platform object is cast to MediaBrowser.ConnectionCallback, so a subclass
        // must not replace it with another type.
        this.browser = new MediaBrowser(context, serviceComponent, (MediaBrowser.ConnectionCallback) callback.mConnectionCallbackObj, this.rootHints);
    }

	/**
	 * Compares messengers by reference, so a new Messenger for the same target is still treated as
	 * stale.
	 */
	public final void onLoadChildren(Messenger messenger, String parentId) {
		// Callbacks from any messenger other than the current one, such as a stale connection, are
		// ignored.
		if (this.callbacksMessenger != messenger)
			return;
		// Throws if parentId has an entry in subscriptions, so only ids with no subscription reach the log.
		StringHelpers.requireNull(this.subscriptions.get(parentId));
		if (MediaBrowserCompat.DEBUG)
			Log.d("MediaBrowserCompat", "onLoadChildren for id that isn't subscribed id=" + parentId);
	}
}
