/*
 * Holds a four-part server version and a status code, and compares the version against a
 * major.minor threshold that implies zero patch and build.
 */
package https;

public final class ServerVersion {
    public static final int UNKNOWN = 0;
    public static final int OBSOLETE = 2;
    public int major;
    public int minor;
    public int patch;
    public int build;
    public int status;

	// Compares major.minor.0.0 with this version: 1 if newer, -1 if older, 0 if equal
	public int compareVersion(int major, int minor) {
        int ret = 0;
        if (major > this.major) {
            ret = 1;
        } else if (major < this.major) {
            ret = -1;
        } else if (minor > this.minor) {
            ret = 1;
        } else if (minor < this.minor) {
            ret = -1;
        } else if (this.patch < 0) {
            ret = 1;
        } else if (this.patch > 0) {
            ret = -1;
        } else if (this.build < 0) {
            ret = 1;
        } else if (this.build > 0) {
            ret = -1;
        }
        return ret;
    }
}
