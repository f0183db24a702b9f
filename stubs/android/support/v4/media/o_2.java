// Stand-in for the support library's shrunk MediaBrowserCompat holder of the debug flag
// (obfuscated name o_2): b is the DEBUG switch read before logging.
package android.support.v4.media;

public final class o_2 {
    public static boolean b = false;
}
