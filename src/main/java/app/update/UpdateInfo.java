package app.update;

import https.UpdateFile;

/**
 * Immutable pairing of a name with its UpdateFile.
 */
public final class UpdateInfo {
    public final String name;
    public final UpdateFile file;

    public UpdateInfo(String name, UpdateFile file) {
        this.name = name;
        this.file = file;
    }
}
