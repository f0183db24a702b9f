/*
 * Wraps one sized child in an app.ui2.ControlHolder view so the layout engine can treat it as a
 * group. addChild keeps only the latest SizedView and hands it to the wrapper view. The minimum
 * sizes are read straight from that child.
 */
package app.grid;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import org.w3c.dom.Node;

import app.base3.SizedView;
import app.base3.ViewGroup2;
import app.model.ClientHelper;
import app.model.Element2;

public final class ControlHolder extends ViewGroup2 {
	public SizedView child;
	public app.ui2.ControlHolder control;
	public ArrayList children;

	public ControlHolder(final ClientHelper host, Context context, Node node) {
		super(host, context, node);
	}

	@Override
	public void addChild(final Element2 aChild) {
		// Elements that are not SizedView are ignored, and each accepted child replaces the
		// previous one, so the list holds at most one entry.
		if (aChild instanceof SizedView) {
			children.clear();
			children.add(aChild);
			child = (SizedView) aChild;

			control.setControl(child);
		}
	}

	@Override
	public View getView() {
		return control;
	}

	@Override
	public int getMaxHeight() {
		// Max sizes are fixed at 200000, so the holder never limits its parent. The min sizes read
		// from child, so addChild must have run first.
		return 200000;
	}

	@Override
	public int getMaxWidth() {
		return 200000;
	}

	@Override
	public int getMinHeight() {
		return child.getMinHeight();
	}

	@Override
	public int getMinWidth() {
		return child.getMinWidth();
	}

	@Override
	public ArrayList getChildren() {
		return children;
	}

	@Override
	public boolean isExpanded() {
		return false;
	}
}
