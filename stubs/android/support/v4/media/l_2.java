// Stand-in for the support library's shrunk MediaBrowserCompat implementation interface
// (obfuscated name l_2), with no members: f_2 only implements it.
package android.support.v4.media;

public interface l_2 {
}
