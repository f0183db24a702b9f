/*
 * Builds a push button from an XML element, either a text Button or an ImageButton, and reports
 * clicks to the host as a "dubbleclick" event. An optional image comes from the host's drawable
 * cache or is requested asynchronously; in that case onSuccess or onFailure completes the setup
 * and writes the outcome back to the cache. The size is known only after measureSize runs, so each
 * path that changes the content ends by calling it, and the size getters return the stored
 * measurements.
 */
package app.grid;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;

import org.w3c.dom.Node;

import app.base3.SizedView;
import app.drawable.FormUtils;
import app.layout.LayoutManager;
import app.layout.XmlUtils;
import app.log.FileLog;
import app.model.ClientHelper;
import app.model.ResultListener;
import app.model.TransferResult;

public final class ButtonWidget extends SizedView implements View.OnClickListener, ResultListener
{
	public final View view;
	public final int buttonKind;
	public String imageKey;
	public int measuredHeight;
	public int measuredWidth;

	public final GridElement owner;

	public ButtonWidget(ClientHelper clientHelper, Context context, Node element, GridElement owner)
	{
		super(clientHelper, context, element);

		String src = XmlUtils.getAttrOrDefault(element, "img", "").trim();
		boolean isDouble = XmlUtils.getBooleanAttr(element, "odi", false);
		LayoutManager host = (LayoutManager)clientHelper;
		// The "odi" attribute selects kind 2, an ImageButton; without it the kind is 1, a text
		// Button.
		buttonKind = (isDouble) ? 2 : 1;
		view = (buttonKind == 2) ? new ImageButton(context) : new Button(context);
		this.owner = owner;
		applyStyle(view);
		// A disabled button gets no click listener and is made unclickable, and a text Button also
		// gets the host's disabled text color.
		if (this.style.enabled)
			view.setOnClickListener(this);
		else
		{
			if (view instanceof Button)
				((Button) view).setTextColor(host.densityScale.disabledTextColor);
			view.setClickable(false);
		}
		// With an image, measuring waits until the image is set, either here from the cache or
		// later in onSuccess or onFailure. Without an image, the button is measured at once.
		if (src.length() > 0)
		{
			imageKey = src;
			if (this.style.enabled)
			{
				if (host.drawables.containsKey(imageKey))
				{
					Drawable cachedDrawable = (Drawable) host.drawables.get(imageKey);
					setImage(cachedDrawable);
				}
				else
					host.requestResource(this, imageKey);
			}
			else
			{
				// The faded copy is cached apart from the plain one, under the "_dissabled" suffix.
				if (host.drawables.containsKey(imageKey + "_dissabled"))
				{
					BitmapDrawable cachedDrawable = (BitmapDrawable) host.drawables.get(imageKey + "_dissabled");
					setImage(cachedDrawable);
				}
				else
					host.requestResource(this, imageKey);
			}
		}
		else
			measureSize();
	}

	/**
	 * Centers the view, gives a text Button a fixed 5-em width and two lines, then measures it
	 * with no constraints. Text of 26 or more characters is cut to its first 22 plus "...", so a
	 * 30-character caption becomes 25 characters.
	 */
	public void measureSize()
	{
		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		params.setGravity(Gravity.CENTER);

		if (view instanceof Button)
		{
			Button btn = (Button) view;
			btn.setEms(5);
			btn.setLines(2);
			if (btn.getText().length() >= 26)
				btn.setText(btn.getText().subSequence(0, 22) + "...");
		}
		view.setLayoutParams(params);
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		measuredHeight = view.getMeasuredHeight();
		// getMeasuredWidthAndState can carry state flags in its high bits along with the pixel
		// width.
		measuredWidth = view.getMeasuredWidthAndState();
	}

	public void setImage(Drawable image)
	{
		if (view instanceof Button)
			((Button) view).setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
		else
			((ImageButton) view).setImageDrawable(image);

		measureSize();
	}

	@Override
	public int getMinWidth()
	{
		return measuredHeight;
	}

	@Override
	public int getMinHeight()
	{
		return measuredWidth;
	}

	@Override
	public int getMaxWidth()
	{
		return measuredHeight;
	}

	@Override
	public int getMaxHeight()
	{
		return measuredWidth;
	}

	@Override
	public View getView()
	{
		return view;
	}

	@Override
	public boolean isExpanded()
	{
		return false;
	}

	@Override
	public void collapse() {
		FileLog.debug("G2Button", "AfterScreenLoaded");
	}

	@Override
	public void onSuccess(TransferResult result)
	{
		// An alpha of 70 out of 255 gives a disabled button a faded image, and that copy is cached
		// under the "_dissabled" key, apart from the plain one.
		BitmapDrawable drawable = FormUtils.toDrawable(context.getResources(), result);
		if (!style.enabled)
			drawable.setAlpha(70);

		setImage(drawable);

		LayoutManager host = (LayoutManager) this.host;
		host.cacheDrawable(drawable, style.enabled ? imageKey : imageKey + "_dissabled");
	}

	@Override
	public void onFailure(TransferResult result)
	{
		// A failed load caches null under the plain key and measures the button without an image.
		LayoutManager host = (LayoutManager) this.host;
		host.cacheDrawable(null, imageKey);
		measureSize();
	}

	@Override
	public void onClick(View v)
	{
		// Inside a grid, the event is raised under the grid's name with this button's name as the
		// argument; a standalone button raises it under its own name with an empty argument.
		if (owner != null)
			((LayoutManager) owner.host).dispatchEvent(owner.style.name, "dubbleclick", style.name);
		else
			((LayoutManager) host).dispatchEvent(style.name, "dubbleclick", "");
	}
}
