// Stand-in for the support library's shrunk connection-callback bridge (obfuscated name c):
// MediaBrowserConnectionCallback builds it around itself and hands it to p_2.
package android.support.v4.media;

public final class c {
    public final MediaBrowserConnectionCallback a;

    public c(MediaBrowserConnectionCallback callback) {
        this.a = callback;
    }
}
