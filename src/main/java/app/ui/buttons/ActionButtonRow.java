/*
 * Builds rows of bold-titled buttons inside a FrameLayout, one button per menu entry. createRow
 * must be called before addButton, because addButton adds to the row that createRow creates. Each
 * row is placed at the configured gravity and lays out its buttons in the configured orientation.
 * Every button carries its MenuEntry as its tag and shares one click listener, so the entry can be
 * read from the clicked view.
 */
package app.ui.buttons;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.consafelogistics.x2client.R;

import app.nav.MenuEntry;
import app.ui.ActionClickListener;

import java.util.Vector;

public final class ActionButtonRow {

    public final Vector buttons = new Vector();
    public final FrameLayout container;
    public final ActionClickListener clickListener = new ActionClickListener(this, 6);
    public final int orientation;
    public final int gravity;
    public LinearLayout row;
    /**
     * Cached default icon, null until an entry without its own icon is added.
     */
    public Drawable icon = null;

    public ActionButtonRow(FrameLayout container, int orientation, int gravity) {
        this.container = container;
        this.orientation = orientation;
        this.gravity = gravity;
    }

    public final void addButton(MenuEntry item) {

        Button button = new Button(this.container.getContext());
        button.setTag(item);

        SpannableString title = new SpannableString(item.title);
        title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);
        button.setText(title);
        Drawable itemIcon = item.icon;
        if (itemIcon == null) {
            // Items without an icon share one lazily loaded default drawable
            if (this.icon == null) {
                this.icon = this.container.getResources().getDrawable(R.drawable.menu_item_default);
            }
            itemIcon = this.icon;
        }
        // The icon is drawn above the button text.
        button.setCompoundDrawablesWithIntrinsicBounds(null, itemIcon, null, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        Resources resources = this.container.getResources();
        // Values are converted from dp to pixels; at density 2.0 they give a 14 px margin, 4 px
        // padding and 10 px of extra bottom padding.
        int margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, resources.getDisplayMetrics()));
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, resources.getDisplayMetrics()));
        int bottomPadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics()));
        // Horizontal rows get side margins only and extra bottom padding, for example 4, 4, 4, 14
        // px at density 2.0. Vertical rows get even margins and padding on all sides.
        if (this.orientation == LinearLayout.HORIZONTAL) {
            button.setPadding(padding, padding, padding, padding + bottomPadding);
            lp.setMargins(margin, 0, margin, 0);
        }
        else {
            button.setPadding(padding, padding, padding, padding);
            lp.setMargins(margin, margin, margin, margin);
        }
        // An untitled button alone in the container becomes a small icon-only button
        if ((title.length() == 0) && (this.container.getChildCount() == 1)) {
            // The icon moves below the text and all padding is removed.
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, itemIcon);
            button.setPadding(0, 0, 0, 0);
            double density = resources.getDisplayMetrics().density;
            // The size is fixed at 38 dp high by 28 dp wide; at density 2.0 that gives 76 by 56
            // px.
            int height = (int) Math.round(38.0 * density);
            int width = (int) Math.round(density * 28.0);
            button.setWidth(width);
            button.setHeight(height);
            lp.gravity = Gravity.BOTTOM;
        }
        button.setOnClickListener(this.clickListener);
        button.setLayoutParams(lp);
        // Disabled entries still get a button; it just does not react to clicks.
        button.setEnabled(item.enabled);
        // Throws if createRow has not been called, because row is still null.
        this.row.addView(button, lp);
    }

    /**
     * Each call makes a new row and replaces the reference. Earlier rows stay in the container,
     * and later buttons go into the new row.
     */
    public final void createRow() {
        this.row = new LinearLayout(this.container.getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.row.setOrientation(this.orientation);
        lp.gravity = this.gravity;
        this.container.addView(this.row, lp);
    }
}
