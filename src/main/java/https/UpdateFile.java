/*
 * Immutable value for one entry of an update list. All fields are final and set once by the
 * constructor, which does not check the action value.
 */
package https;

/**
 * One file of a server update list. action is 1 for UpdateOrCreate and 2 for Delete. name is the
 * path relative to the settings base directory; baseUrl is the server folder it is fetched from.
 */
public final class UpdateFile {
    public final String name;
    public final String baseUrl;
    public final int action;

    public UpdateFile(String name, String baseUrl, int action) {
        this.name = name;
        this.baseUrl = baseUrl;
        this.action = action;
    }
}
