package app.grid;

/**
 * One editable cell: value holds the editor view, text the starting value.
 */
public final class EditedCell {
   public ColumnDef column;
   public Object value;
   public String text;
}
