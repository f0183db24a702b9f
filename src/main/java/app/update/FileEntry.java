/*
 * Pairs a path relative to the base directory with its SHA-256 hash.
 */
package app.update;

public final class FileEntry {
    public final String path;
    public final String hash;

    public FileEntry(String path, String hash) {
        this.path = path;
        this.hash = hash;
    }
}
