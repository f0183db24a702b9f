package app.update;

import https.UpdateFile;

/**
 * Immutable pairing of a name with its UpdateFile result.
 */
public final class UpdateInfo {
    public final String name;
    public final UpdateFile result;

    public UpdateInfo(String name, UpdateFile result) {
        this.name = name;
        this.result = result;
    }
}
