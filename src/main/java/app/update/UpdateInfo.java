package app.update;

import https.ImageCache;

/**
 * Immutable pairing of a name with its ImageCache result.
 */
public final class UpdateInfo {
    public final String name;
    public final ImageCache result;

    public UpdateInfo(String name, ImageCache result) {
        this.name = name;
        this.result = result;
    }
}
