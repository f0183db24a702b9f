/*
 * Builds a toolbar in code from three children added in order: a home image button, a title text
 * and a navigation spinner that starts hidden. Its setters change only visibility, clickability,
 * text, the click listener or the spinner selection. The title style comes from the theme
 * attributes read in the constructor.
 */
package e.client.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.consafelogistics.x2client.R;

import app.ui.AttributeIds;

/**
 * Replaces android native ActionBar by using custom one.
 */
public class ActionbarLayout extends LinearLayout implements AdapterView.OnItemSelectedListener {

	public final ImageButton homeButton;

	public final TextView titleView;

	public final Spinner navigationSpinner;

	public ActionbarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Reads only the theme, with no attribute set or default style. The array is recycled at
		// the end of the constructor, after its last read.
		TypedArray t = getContext().getTheme().obtainStyledAttributes(null, AttributeIds.actionBarStyleable, -1, 0);

		// This one params object is shared by the title and the spinner. Weight 1 makes them split
		// the leftover width, and the height matches the parent.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.weight = 1.0f;

		homeButton = new ImageButton(context);
		homeButton.setImageResource(R.drawable.ic_launcher);
		homeButton.setLayoutParams(new ViewGroup.LayoutParams((int) context.getResources()
				.getDimension(com.consafelogistics.x2client.R.dimen.compat_actionbar_button_home_width), ViewGroup.LayoutParams.MATCH_PARENT));
		super.addView(homeButton);

		titleView = new TextView(context);
		titleView.setLayoutParams(params);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setText(R.string.app_name);
		// Index 3 of actionBarStyleable; it is 0 when the theme sets nothing, which leaves the
		// default text appearance.
		int titleStyle = t.getResourceId(3, 0);
		if (titleStyle != 0)
			titleView.setTextAppearance(getContext(), titleStyle);
		super.addView(titleView);

		// The spinner gets the layout's own attrs, with navigationDropDownStyle as its default
		// style.
		navigationSpinner = new Spinner(context, attrs, com.consafelogistics.x2client.R.attr.navigationDropDownStyle);
		navigationSpinner.setLayoutParams(params);
		navigationSpinner.setClickable(true);
		navigationSpinner.setOnItemSelectedListener(this);
		super.addView(navigationSpinner);
		// Hidden until setListNavigationEnabled(true). GONE takes it out of the layout, so the
		// weighted title gets the leftover width.
		navigationSpinner.setVisibility(GONE);

		t.recycle();
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setDisplayShowHomeEnabled(boolean enable) {
		homeButton.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setDisplayShowTitleEnabled(boolean enable) {
		titleView.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setListNavigationEnabled(boolean enable) {
		navigationSpinner.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only clickability changes; the home image stays shown either way.
	 */
	public void setDisplayHomeAsUpEnabled(boolean enable) {
		homeButton.setClickable(enable);
	}

	public void setUpListener(OnClickListener listener) {
		homeButton.setOnClickListener(listener);
	}

	/**
	 * Returns AdapterView.INVALID_POSITION when the spinner has no selection.
	 */
	public int getSelectedNavigationIndex() {
		return navigationSpinner.getSelectedItemPosition();
	}

	public void setSelectedNavigationItem(int position) {
		navigationSpinner.setSelection(position);
	}

	/**
	 * The layout registers itself as the spinner's listener but takes no action on a selection;
	 * callers read the position through getSelectedNavigationIndex.
	 */
	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public final void onNothingSelected(AdapterView<?> arg0) {

	}

}
