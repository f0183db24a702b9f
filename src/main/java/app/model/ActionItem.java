/*
 * Clickable element with a label, an image, a position, checked and enabled states, and a matches
 * test against another item.
 */
package app.model;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;

public interface ActionItem extends Element2, View.OnClickListener {

    String getLabel();

    BitmapDrawable getImage();

    int getPosition();

    boolean matches(ActionItem item);

    boolean isChecked();

    boolean isEnabled();
}
