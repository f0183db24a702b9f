// Stand-in for the support library's shrunk MediaSessionCompat helper (obfuscated name j_2): a is
// MediaSessionCompat.ensureClassLoader.
package android.support.v4.media.session;

import android.os.Bundle;

public final class j_2 {
    public static void a(Bundle bundle) {
        MediaSessionCompat.ensureClassLoader(bundle);
    }
}
