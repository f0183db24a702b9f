/*
 * Acts as an action item that, when clicked, sends a "dubbleclick" event for its style name to the
 * owning LayoutManager. Its label, enabled state and style come from the style, its position is
 * always 2, and it has no image. matches() compares another ActionItem with this one field by
 * field, so callers can tell whether an equivalent item already exists.
 */
package app.grid;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.w3c.dom.Node;

import app.base3.BaseView;
import app.layout.LayoutManager;
import app.model.ActionItem;
import app.model.ClientHelper;
import app.model.ResultListener;
import app.model.TransferResult;

public final class DoubleClickButton extends BaseView implements ActionItem, ResultListener {
	/**
	 * Reported as the checked state and compared in matches; nothing in this class sets it.
	 */
	public boolean pressed;

	public DoubleClickButton(final ClientHelper owner, Context context, Node node) {
		super(owner, context, node);
	}

	@Override
	public void onSuccess(TransferResult result) {

	}

	/**
	 * On a failed transfer, the result message is passed to the host layout manager's drawable
	 * cache together with a null drawable.
	 */
	@Override
	public void onFailure(TransferResult result) {
		((LayoutManager) host).cacheDrawable(null, result.message);
	}

	@Override
	public void onClick(View view) {
		((LayoutManager) style.owner).dispatchEvent(style.name, "dubbleclick", "");
	}

	@Override
	public boolean isChecked() {
		return pressed;
	}

	@Override
	public boolean isEnabled() {
		return style.enabled;
	}

	@Override
	public View getView() {
		return null;
	}

	@Override
	public String getLabel() {
		return style.text;
	}

	@Override
	public int getPosition() {
		// Position 2 identifies this kind of item, and matches requires the other item to report
		// the same value.
		return 2;
	}

	@Override
	public BitmapDrawable getImage() {
		return null;
	}

	@Override
	public boolean isExpanded() {
		return false;
	}

	@Override
	public void expand() {

	}

	@Override
	public boolean matches(final ActionItem anItem) {
		// Items match only when all of these agree: position 2, the same label and style name, the
		// same checked and enabled state, visibility equal to this style's checkable flag, and no
		// image. The cast to BaseView requires anItem to be one.
		if (anItem.getPosition() == 2 &&
			anItem.getLabel().equals(style.text) &&
			((BaseView) anItem).style.name.equals(style.name) &&
			anItem.isChecked() == pressed &&
			anItem.isEnabled() == style.enabled &&
			anItem.isVisible() == style.checkable
			&& anItem.getImage() == null
				) {
			return true;
		}
		return false;
	}
}
