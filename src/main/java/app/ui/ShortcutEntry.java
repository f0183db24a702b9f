/*
 * Holds the text of one shortcut row, as read by the shortcut list adapters.
 */
package app.ui;

public final class ShortcutEntry {
    public String controlKey;
    public String controlLabel;
    public String functionName;
    public String shortcutKey;
    public String typeName;
}
