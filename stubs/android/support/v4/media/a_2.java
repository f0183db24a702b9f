// Stand-in for the support library's shrunk MediaBrowserCompat callback handler (obfuscated name
// a_2): MediaBrowserWrapper creates one for itself.
package android.support.v4.media;

public final class a_2 {
    public final MediaBrowserWrapper a;

    public a_2(MediaBrowserWrapper browser) {
        this.a = browser;
    }
}
