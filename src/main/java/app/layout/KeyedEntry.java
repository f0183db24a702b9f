package app.layout;

import java.io.Serializable;

/**
 * One function-key binding registered by a control of the current form: the control's name,
 * its label, its type ("Button", "Menu" or "") and the function key that fires it. Kept in
 * LayoutManager.itemMap under the function key and passed to the shortcut lists as the
 * "funcskeyid" extra.
 */
public final class KeyedEntry implements Serializable {
    public String controlKey;
    public String controlLabel;
    public String typeName;
    public String functionName;
}
