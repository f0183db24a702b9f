package app.grid;

import android.widget.Filter;

import app.ui.input.NameValueTagView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Matches rows against the search text across all cells, then against every filter tag whose name
 * equals a column name.
 */
public final class ColumnFilter extends Filter {

    public final ColumnAdapter adapter;

    public ColumnFilter(ColumnAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    // build the list by matching values in the tags with the cell row data

    @SuppressWarnings("unchecked")
    @Override
    public FilterResults performFiltering(CharSequence cs) {

        ArrayList<GridRow> results = new ArrayList<GridRow>();

        // search the unfiltered items for a match

        for (GridRow row : adapter.items) {

            StringBuilder sb = new StringBuilder();
            // Cell index, used to leave the image column out of the searchable text.
            int which = 0;

            // Each non-image cell is followed by a space, so cells "A" and "B" give "A B ".
            for (String value : row.cells) {
                if (which != row.imageColumn)
                    sb.append(value).append(" ");
                ++which;
            }

            // check if the concatenated cells contain our search value

            if (!sb.toString().toLowerCase(Locale.getDefault()).contains(cs.toString().toLowerCase(Locale.getDefault())))
                continue;

            // run thru the applied filters to see if any filters hide this record

            boolean add = true; // default to true; if no filters, add everything
            // The label lets the first failing filter skip all remaining columns and tags for this
            // row.
            c:
            for (int c = 0; c < row.columns.size(); ++c) {
                GridColumn column = row.columns.get(c);
                // Several tags may share a column name; all of them must match.
                for (NameValueTagView filter : adapter.filterFields) {
                    if (filter.getName().equals(column.name))
                        if (filter.getValue().length() > 0) {
                            // A column with no cell at its index is not checked by any filter.
                            if (row.cells.size() > c) {
                                String cell = row.cells.get(c);
                                add = cell.toLowerCase(Locale.getDefault()).contains(filter.getValue().toLowerCase(Locale.getDefault()));
                                if (!add) // short-circuit the evaluations
                                    break c;
                            }
                        }
                }
            }

            if (add)
                results.add(row);
        }

        FilterResults fr = new FilterResults();
        fr.values = results;
        fr.count = results.size();
        return fr;
    }

    @Override
    public void publishResults(CharSequence cs, FilterResults fr) {
        // Results replace the adapter contents; the change is announced even when nothing matched,
        // so the list shows no rows.
        adapter.clear();
        if (fr.count > 0)
            adapter.addAll((ArrayList<GridRow>) fr.values);
        adapter.notifyDataSetChanged();
    }
}
