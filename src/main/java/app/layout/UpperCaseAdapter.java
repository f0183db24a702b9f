/*
 * Feeds SessionItem entries to an action bar navigation list. Each label is turned to upper case
 * in the default locale, both in the closed bar and in the drop-down; a null label shows as empty.
 */
package app.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Locale;

import app.grid.SessionItem;
import e.client.EClientActivity;

/**
 * Action bar list-navigation adapter for the sessions of the current screen. The bar shows the
 * selected session's label in upper case with the screen label (subtitle) below it; the drop-down
 * lists the session labels in upper case.
 */
public final class UpperCaseAdapter extends ArrayAdapter {
    public EClientActivity owner;
    /**
     * 0 means no row background is set.
     */
    public int dropDownResId;
    public String subtitle;

    public UpperCaseAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are taken to come from simple_list_item_2, since text1 and text2 are
        // looked up without a check.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(upperCaseLabel(position));
        ((TextView) view.findViewById(android.R.id.text2)).setText(this.subtitle != null ? this.subtitle : "");
        return view;
    }

    /**
     * Uses the drop-down resource set with setDropDownViewResource; dropDownResId, when the theme
     * gives one, is the background of each row.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        ((TextView) view).setText(upperCaseLabel(position));
        if (this.dropDownResId != 0) {
            view.setBackgroundResource(this.dropDownResId);
        }
        return view;
    }

    private String upperCaseLabel(int position) {
        // Items must be SessionItem objects, as the cast here expects.
        String label = ((SessionItem) getItem(position)).label;
        return label != null ? label.toUpperCase(Locale.getDefault()) : "";
    }
}
