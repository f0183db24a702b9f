/*
 * Wraps a CheckBox as a sized view. It reports the user's toggles to the host as "change" events
 * and adds the checked state to the attributes sent back only when that state differs from the
 * initial one.
 */
package app.grid;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.TreeMap;

import org.w3c.dom.Node;

import app.base3.SizedView;
import app.layout.LayoutManager;
import app.model.ClientHelper;

public final class CheckBoxWidget extends SizedView implements CompoundButton.OnCheckedChangeListener
{
	public CheckBox checkBox;
	public boolean initialChecked;

	@Override
	public int getMinWidth()
	{
		return checkBox.getMeasuredHeight();
	}

	@Override
	public int getMinHeight()
	{
		return checkBox.getMeasuredWidth();
	}

	@Override
	public int getMaxWidth()
	{
		return checkBox.getMeasuredHeight();
	}

	@Override
	public int getMaxHeight()
	{
		return checkBox.getMeasuredWidth();
	}

	@Override
	public View getView()
	{
		return checkBox;
	}

	@Override
	public boolean isExpanded()
	{
		return checkBox.hasFocus();
	}

	public CheckBoxWidget(ClientHelper clientHelper, Context context, Node element)
	{
		super(clientHelper, context, element);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Events go out only for checkable styles, with "1" for checked and "0" for unchecked.
		if (style.checkable)
			((LayoutManager) style.owner).dispatchEvent(style.name, "change", isChecked ? "1" : "0");
	}

	@Override
	public TreeMap getAttributes2()
	{
		boolean currentChecked = checkBox.isChecked();
		if (initialChecked != currentChecked)
		{
			TreeMap attrs = new TreeMap();
			attrs.put("chk", checkBox.isChecked() ? "1" : "0");			
			return attrs;
		}
		else
			return createFocusMap();		
	}
}
