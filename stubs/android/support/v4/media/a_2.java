// Stand-in for the support library's shrunk MediaBrowserCompat callback handler (obfuscated name
// a_2): f_2 creates one for itself.
package android.support.v4.media;

public final class a_2 {
    public final f_2 a;

    public a_2(f_2 browser) {
        this.a = browser;
    }
}
