package app.filter;

/**
 * Marks the grid-widget callbacks that a MeasuredListView reports to; it declares no methods.
 */
public interface FilterResetListener {
}
