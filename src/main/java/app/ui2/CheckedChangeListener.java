package app.ui2;

/**
 * Marks the adapter a CellView reports check changes to; CellView casts it to ColumnAdapter.
 */
public interface CheckedChangeListener {
}
