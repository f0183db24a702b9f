/*
 * Supplies a grid's rows to a list as CellView items. Each view is built once, with an icon,
 * stacked title and detail text, and a radio button or checkbox that follows the list's choice
 * mode; when a view is reused, only its row data is rebound. Selection changes come back through
 * setRowChecked and selectRow, which share the updating flag, so a change started while either one
 * runs is ignored. getFilter creates a ColumnFilter on first use, and that filter reads items and
 * filterFields from this adapter. Call updateMaxImageWidth before views are built, because only
 * newly built icons pick up imageMinWidth.
 */
package app.grid;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.consafelogistics.x2client.R;

import app.layout.LayoutManager;
import app.model.ClientHelper;
import app.ui.input.NameValueTagView;
import app.ui2.CellView;
import app.ui2.CheckedChangeListener;

import java.util.ArrayList;
import java.util.List;

public final class ColumnAdapter extends ArrayAdapter<GridRow> implements CheckedChangeListener {

    /**
     * Unfiltered rows that ColumnFilter searches; the adapter's own list holds only what the last
     * filter published.
     */
    public ArrayList<GridRow> items;

    public boolean filterApplied;

    /**
     * A row passes the filter only if, for each field here with a non-empty value, the cell of the
     * column with the same name contains that value, ignoring case.
     */
    public ArrayList<NameValueTagView> filterFields;

    /**
     * Left padding in pixels for each row level: with indent 16, a level-2 row is padded 32 px.
     */
    public int indent;

    public ClientHelper host;

    /**
     * Never reset here, so it only grows.
     */
    public int imageMinWidth;

    public ColumnFilter filter;
    public Context context;
    public ListView listView;

    /**
     * Only the base adapter is set up here; listView, context and host must be assigned before
     * getView runs, since it uses them directly.
     */
    public ColumnAdapter(Context context, int layoutResourceId, List<GridRow> items) {
        super(context, layoutResourceId, items);
    }

    /**
     * Keeps the largest minimum width among row-style images and skips rows with no style or no
     * image. For example, widths 24 and 40 leave 40 if the field started lower.
     */
    public void updateMaxImageWidth() {
        for (int i = 0; i < getCount(); ++i) {
            GridRow gr = getItem(i);
            if (gr.style != null) {
                RowStyle ci = gr.style;
                if (ci.image != null) {
                    int imageWidth = ci.image.getMinimumWidth();
                    if (imageWidth > imageMinWidth)
                        imageMinWidth = imageWidth;
                }
            }
        }
    }

    /**
     * Guards against reentry: a call that arrives while a selection change is in progress returns
     * at once.
     */
    public boolean updating;

    /**
     * The row comes from the cell's tag. In single choice mode every row is cleared first, so only
     * this row can stay selected.
     */
    public void setRowChecked(CellView cv, boolean value) {
        if (updating)
            return;
        updating = true;
        try {
            if (listView.getChoiceMode() == AbsListView.CHOICE_MODE_SINGLE)
                for (int i = 0; i < getCount(); ++i)
                    getItem(i).selected = false;
            GridRow gr = cv.getTag();
            gr.selected = value;
            super.notifyDataSetChanged();
        } finally {
            updating = false;
        }
    }

    /**
     * Checks the view instead of setting the row directly. Any callback into setRowChecked during
     * setChecked returns early, because updating is still true.
     */
    public void selectRow(CellView view) {
        if (updating)
            return;
        updating = true;
        try {
            if (listView.getChoiceMode() == AbsListView.CHOICE_MODE_SINGLE)
                for (int i = 0; i < getCount(); ++i)
                    getItem(i).selected = false;
            view.setChecked(true);
            super.notifyDataSetChanged();
        } finally {
            updating = false;
        }
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so filter state persists across calls.
        if (filter == null)
            filter = new ColumnFilter(this);
        return filter;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        GridRow gr = getItem(position);

        CellView cv;

        // A recycled view keeps the children and choice control it was built with; only the row
        // data and its indent are rebound.
        if (view != null) {
            cv = (CellView) view;
            cv.bind(gr);
            cv.setPadding(indent * gr.level, 0, 0, 0);
            return view;
        }

        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
        int choiceMode = listView.getChoiceMode();

        cv = new CellView(context);
        cv.context = context;
        cv.host = host;
        cv.selectionMode = choiceMode;

        // image on the left
        ImageView image = new ImageView(context);
        cv.iconView = image;
        // Ids 1 to 4 keep the icon, text block and choice control distinct within one cell.
        image.setId(1);
        image.setMinimumWidth(imageMinWidth);
        image.setBackgroundColor(cv.getResources().getColor(R.color.client_background));
        cv.addView(image);

        // title and detail text stacked vertically
        LinearLayout text = new LinearLayout(context);
        cv.contentLayout = text;
        text.setOrientation(LinearLayout.VERTICAL);
        // Converts 4 dp to pixels: a density of 2.0 gives 8 px of left padding.
        text.setPadding(Math.round(cv.getResources().getDisplayMetrics().density * 4.0F), 0, 0, 0);
        text.setId(2);

        // The host must be a LayoutManager, or the cast throws.
        LayoutManager manager = (LayoutManager) host;
        TextView title = new TextView(context);
        cv.titleView = title;
        title.setTextSize(manager.densityScale.titleSize);
        title.setTextColor(manager.densityScale.titleColor);
        title.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        title.setFocusable(false);
        text.addView(title);

        TextView detail = new TextView(context);
        cv.subtitleView = detail;
        detail.setTextSize(manager.densityScale.detailSize);
        detail.setTextColor(manager.densityScale.detailColor);
        detail.setFocusable(false);
        text.addView(detail);
        cv.addView(text);

        // selection control on the right, depending on the list's choice mode
        CompoundButton button = null;
        int buttonId = 0;
        // Any choice mode other than single or multiple gets no selection control.
        if (choiceMode == AbsListView.CHOICE_MODE_SINGLE) {
            RadioButton radio = new RadioButton(context);
            cv.radioButton = radio;
            button = radio;
            buttonId = 3;
        } else if (choiceMode == AbsListView.CHOICE_MODE_MULTIPLE) {
            CheckBox check = new CheckBox(context);
            cv.checkBox = check;
            button = check;
            buttonId = 4;
        }
        if (button != null) {
            button.setFocusable(false);
            button.setClickable(true);
            button.setOnClickListener(cv);
            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
            button.setLayoutParams(buttonParams);
            button.setId(buttonId);
            cv.addView(button);
        }

        // Layout params are assigned only after all the children have been added to the cell.
        text.setLayoutParams(cv.createSelectorParams(0, false));
        image.setLayoutParams(cv.createTitleParams(true));
        cv.setFocusable(false);
        cv.setLayoutParams(params);

        // Registers this adapter as the cell's CheckedChangeListener.
        cv.setCheckedChangedListener(this);

        cv.bind(gr);

        // Applied on both the new-view path and the recycled-view path, so the indent follows the
        // bound row's level.
        cv.setPadding(indent * gr.level, 0, 0, 0);

        return cv;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
