// Stand-in for the support library's shrunk MediaBrowserCompat connection-callback interface
// (obfuscated name b), with no members: d and f_2 only use it as a type.
package android.support.v4.media;

public interface b {
}
