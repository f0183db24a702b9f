/*
 * Plain holder of an id and a name; the empty constructor leaves id 0 and name null.
 */
package app.settings2;

public class SystemInfo {
    public int id;
    public String name;

    public SystemInfo(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public SystemInfo() {
    }


}
