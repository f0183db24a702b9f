/*
 * Scroll-arrow container holding one horizontal row of action buttons aligned right, forwarding
 * the button bar calls to its ActionButtonRow. The row is created in the constructor, and clear
 * and addItem work on it afterwards.
 */
package e.client.view.buttonbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import app.ui.ActivityHolder;

import app.ui.buttons.ActionButtonRow;
import app.ui.buttons.ButtonBarListener;

import app.nav.MenuEntry;

import app.scroll.HorizontalScrollArrows;

public class ButtonBarViewHorizontal extends HorizontalScrollArrows implements ButtonBarListener {

        public final ActionButtonRow buttonBar;

        public ButtonBarViewHorizontal(Context context, AttributeSet attrs) {
                super(context, attrs);
                buttonBar = new ActionButtonRow(this, LinearLayout.HORIZONTAL, Gravity.RIGHT);

                buttonBar.createRow();
        }

        @Override
        public final void clear() {
                // Removes only the row's child views; holders added by setOptions stay in
                // buttonBar.buttons.
                buttonBar.row.removeAllViews();
        }

        @Override
        public final void addItem(MenuEntry entry) {
                buttonBar.addButton(entry);
        }


        @Override
        public final void setOptions(ActivityHolder act) {
                buttonBar.buttons.add(act);
        }
}
