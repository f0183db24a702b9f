package android.support.v4.media;

import android.content.ComponentName;
import android.content.Context;
import android.media.browse.MediaBrowser;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.collection.ArrayMap;

public abstract class f_2 implements MediaBrowserCompat.MediaBrowserImpl, MediaBrowserCompat.ConnectionCallback.ConnectionCallbackInternal {
    public FunctionKeyStore f;
    public Messenger g;
    public MediaSessionCompat.Token h;
    public final a_2 d = new a_2(this);
    public final ArrayMap e = new ArrayMap<>();
    public final Context a;
    public final Bundle c;
    public final MediaBrowser b;

    public f_2(Context context, ComponentName serviceComponent, d callback) {
        this.a = context;
        this.c = new Bundle();
        // The client version goes in the root hints handed to MediaBrowser.
        this.c.putInt("extra_client_version", 1);
        // Set before MediaBrowser is built so connection callbacks route to this instance.
        callback.setInternalConnectionCallback(this);
        this.b = new MediaBrowser(context, serviceComponent, (MediaBrowser.ConnectionCallback) callback.mConnectionCallbackObj, this.c);
    }

	public final void a(Messenger messenger, String parentId) {
		// Callbacks from any messenger other than the current one, such as a stale connection, are
		// ignored.
		if (this.g != messenger)
			return;
		// Throws if parentId has an entry in e, so only ids with no subscription reach the log.
		StringHelpers.requireNull(this.e.get(parentId));
		if (MediaBrowserCompat.DEBUG)
			Log.d("MediaBrowserCompat", "onLoadChildren for id that isn't subscribed id=" + parentId);
	}
}
