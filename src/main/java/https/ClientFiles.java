/*
 * Holds a server URL and an untyped list of files, returned by getFiles.
 */
package https;

import java.util.ArrayList;

public final class ClientFiles {
    public String serverUrl;
    public ArrayList files;

    public ArrayList getFiles() {
        return this.files;
    }
}
