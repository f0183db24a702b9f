package app.grid;

/**
 * One editable cell: editor holds the editor view, initialValue the starting value.
 */
public final class EditedCell {
   public ColumnDef column;
   public Object editor;
   public String initialValue;
}
