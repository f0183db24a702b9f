/*
 * Carries the downloaded file entries plus a message; a non-empty message means failure.
 */
package app.update;

import java.util.ArrayList;
import java.util.List;

public final class ListResult {
    public final List<FileEntry> items;
    public final String message;

    public ListResult(ArrayList<FileEntry> items, String message) {
        this.items = items;
        this.message = message;
    }
}
