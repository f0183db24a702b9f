package app.grid;

/**
 * Pairs a grid column with a label and an untyped value.
 */
public final class EditorCell {
    public GridColumn column;
    public String label;
    public Object value;
}
