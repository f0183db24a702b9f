package ui.about;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.consafelogistics.x2client.R;

public final class AboutAdapter extends ArrayAdapter {
    public AboutAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is. A new row is inflated only when none is passed in.
        if (convertView == null) {
            convertView = ((LayoutInflater) this.getContext().getSystemService("layout_inflater")).inflate(R.layout.about_item, parent, false);
        }
        // Every item in this adapter must be an AboutItem, or the cast throws.
        AboutItem item = (AboutItem) this.getItem(position);
        TextView titleView = (TextView) convertView.findViewById(android.R.id.text1);
        TextView summaryView = (TextView) convertView.findViewById(android.R.id.text2);
        titleView.setText(item.title);
        summaryView.setText(item.summary);
        // Hide the summary line when there is no text for it
        if ((summaryView.getText() != null) && (summaryView.getText().length() != 0)) {
            // GONE frees the summary's space, so a row with an empty summary shows only its title.
            summaryView.setVisibility(View.VISIBLE);
        } else {
            summaryView.setVisibility(View.GONE);
        }
        return convertView;
    }
}
