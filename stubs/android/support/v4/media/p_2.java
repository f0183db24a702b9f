// Stand-in for the support library's shrunk framework connection-callback proxy (obfuscated name
// p_2): MediaBrowserWrapper passes it to MediaBrowser as its ConnectionCallback.
package android.support.v4.media;

import android.media.browse.MediaBrowser;

public final class p_2 extends MediaBrowser.ConnectionCallback {
    public final c a;

    public p_2(c bridge) {
        this.a = bridge;
    }
}
