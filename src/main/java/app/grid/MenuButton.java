/*
 * Builds a button control from an XML node and exposes it as an ActionItem for menus. The
 * constructor reads the img attribute. It then either reuses a drawable cached on the
 * LayoutManager host or queues a resource request whose result arrives in onSuccess or onFailure.
 * Both callbacks cache the outcome and measure the button again. A click posts a "dubbleclick"
 * event under the style name through the host's dispatchEvent.
 */
package app.grid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;

import org.w3c.dom.Node;

import app.base3.BaseView;
import app.base3.SizedView;
import app.drawable.FormUtils;
import app.layout.LayoutManager;
import app.layout.XmlUtils;
import app.model.ActionItem;
import app.model.ClientHelper;
import app.model.ResultListener;
import app.model.TransferResult;

/**
 * Button with an optional top image. The image comes from the host drawable cache or is requested,
 * and the size is measured after the text and any image are set.
 */
public final class MenuButton extends SizedView implements View.OnClickListener, ActionItem, ResultListener
{
	
	/**
	 * Created in the constructor and never replaced; getView returns it for layout.
	 */
	public final Button button;
	/**
	 * Key into LayoutManager.drawables: the img value, with "_dissabled" appended for a disabled
	 * button; stays null when no image is named.
	 */
	public String imageKey;
	public BitmapDrawable image;
	/**
	 * Measured size in pixels; 0 until a measurement runs.
	 */
	public int width = 0;
	public int height = 0;
	
	@Override
	public int getPosition() 
	{
		// Position 1 is also what matches requires of the other item.
		return 1;
	}

	@Override
	public String getLabel() 
	{
		return this.style.text;
	}

	@Override
	public boolean isChecked() 
	{
		return false;
	}

	@Override
	public boolean isEnabled() 
	{
		return this.style.enabled;
	}

	@Override
	public BitmapDrawable getImage() 
	{
		return this.image;
	}

	@Override
	public boolean isVisible() 
	{
		return true;
	}

	@Override
	public boolean matches(ActionItem item) 
	{
	    // Matches only an item at position 1 with the same text, style name and enabled state that
	    // is unchecked and visible and holds the same image instance. item must be a BaseView, or
	    // the cast throws.
	    if (item.getPosition() == 1 && item.getLabel().equals(this.style.text) &&
                ((BaseView) item).style.name.equals(this.style.name) &&
                !item.isChecked() && item.isEnabled() == this.style.enabled &&
                item.isVisible() && (item.getImage() == this.image))
        {
            return true;
        }
        else
        {
            return false;
        }
	}

	
	/**
	 * Each click dispatches the "dubbleclick" event type with an empty value under the style name;
	 * style.owner must be a LayoutManager or the cast throws.
	 */
	@Override
	public void onClick(View arg0)
	{
		((LayoutManager)this.style.owner).dispatchEvent(this.style.name, "dubbleclick", "");
	}

	@Override
	public View getView() 
	{
		return this.button;
	}

	@Override
	public boolean isExpanded()
	{
		return false;
	}

	// manage image resources
	@Override
	public void onSuccess(TransferResult result) 
	{
		Resources res = this.context.getResources();		
		// A disabled button gets its image at alpha 70 of 255. Its cache key carries the
		// "_dissabled" suffix, so this copy is kept apart from the enabled one.
		if(!this.style.enabled)
		{
			this.image = FormUtils.toDrawable(res, result);
			this.image.setAlpha(70);
		}
		else
		{
			this.image = FormUtils.toDrawable(res, result);
		}	
    	((LayoutManager)this.host).cacheDrawable(this.image, this.imageKey);
    	this.button.setCompoundDrawablesWithIntrinsicBounds(null,this.image,null,null);
    	// Measured again with unspecified specs so that the size includes the new drawable.
    	this.button.measure(0, 0);
    	this.height = this.button.getMeasuredHeight();
    	this.width = this.button.getMeasuredWidth();
	}

	/**
	 * A null entry is cached under imageKey, so later buttons with that key find it through
	 * containsKey and take a null image instead of requesting again; this button keeps no image.
	 */
	@Override
	public void onFailure(TransferResult result) 
	{
		((LayoutManager)this.host).cacheDrawable(null, this.imageKey);
		// Measured without the image, as a button that names none.
		this.button.measure(0, 0);
		this.height = this.button.getMeasuredHeight();
		this.width = this.button.getMeasuredWidth();
	}
	
	
	/**
	 * host must be a LayoutManager, as every branch casts it.
	 */
	public MenuButton(ClientHelper host,Context context, Node dataSource)
	{
		super(host,context, dataSource); 	
		String imgUri;
        // A missing img attribute gives "", which takes the no-image branch.
        imgUri = XmlUtils.getAttrOrDefault(dataSource, "img", "");	
		this.button = new Button(context);
		this.button.setText(this.style.text);
		this.button.setOnClickListener(this);
		// Both branches request the same imgUri; only the cache key that onSuccess writes to
		// differs.
		if (imgUri.length() > 0)
        {
            if (!this.style.enabled)
            {
                // Example: img "a.png" on a disabled button gives the key "a.png_dissabled", while
                // the request still names "a.png".
                this.imageKey = imgUri + "_dissabled";
                // A cache hit sets the image and measures at once; a miss leaves sizing to the
                // request callback.
                if (((LayoutManager)host).drawables.containsKey(this.imageKey))
                {
                    this.image = ((BitmapDrawable) (((LayoutManager)host).drawables.get(this.imageKey)));
                    this.button.setCompoundDrawablesWithIntrinsicBounds(null, this.image, null, null);
                    this.button.measure(0, 0);
                    this.height = this.button.getMeasuredHeight();
                    this.width = this.button.getMeasuredWidth();
                } else
                {
                    ((LayoutManager)host).requestResource(this, imgUri);
                }
            }
            else
            {
                this.imageKey = imgUri;
                if (((LayoutManager)host).drawables.containsKey(this.imageKey))
                {
                    this.image = ((BitmapDrawable) (((LayoutManager)host).drawables.get(this.imageKey)));
                    this.button.setCompoundDrawablesWithIntrinsicBounds(null, this.image, null, null);
                    this.button.measure(0, 0);
                    this.height = this.button.getMeasuredHeight();
                    this.width = this.button.getMeasuredWidth();
                }
                else
                {
                    ((LayoutManager)host).requestResource(this, imgUri);
                }
            }
        }
        else
        {
            // Without an image the size is measured once here. With a requested image, width and
            // height stay 0 until onSuccess or onFailure.
            this.button.measure(0, 0);
            this.height = this.button.getMeasuredHeight();
            this.width = this.button.getMeasuredWidth();
        }	
	}

	public int getMinWidth()
    {
        return this.height;
    }

    public int getMinHeight()
    {
        return this.width;
    }

    public int getMaxWidth()
    {
        return this.height;
    }

    public int getMaxHeight()
    {
        return this.width;
    }


}
