package app.grid;

/**
 * Pairs a grid column with its editor view and starting value.
 */
public final class EditorCell {
    public GridColumn column;
    public String initialValue;
    public Object editor;
}
