/*
 * SystemInfo with a description, built from an id and a name.
 */
package app.settings2;

public final class NamedSystemInfo extends SystemInfo {
    public String description;

    public NamedSystemInfo(int id, String name) {
        super(id, name);
    }
}
