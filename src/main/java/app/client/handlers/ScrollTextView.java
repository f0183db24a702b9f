/*
 * ScrollView whose setText writes to textView, which callers must assign first because the
 * constructor leaves it null.
 */
package app.client.handlers;

import android.content.Context;
import android.widget.ScrollView;
import android.widget.TextView;

public final class ScrollTextView extends ScrollView {

	public TextView textView;

	public void setText(String text) {
		textView.setText(text);
	}

	public ScrollTextView(Context context) {
		super(context);
	}
}
