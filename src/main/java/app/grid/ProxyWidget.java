/*
 * Splits one widget between two objects. Sizing, update, expansion state, collapse and the view
 * come from fallback, while addChild and getChildren go to primary. The constructor only
 * initializes the SizedView base, so both fields must be assigned before any of these calls.
 */
package app.grid;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import org.w3c.dom.Node;

import app.base3.SizedView;
import app.base3.ViewGroup2;
import app.model.ClientHelper;
import app.model.Container;
import app.model.Element2;

public final class ProxyWidget extends SizedView implements Container
{
    public SizedView fallback;
	public ViewGroup2 primary;
	
    @Override
    public int getMinWidth()
    {
        return this.fallback.getMinWidth();
    }

    @Override
    public int getMinHeight()
    {
        return this.fallback.getMinHeight();
    }

    @Override
    public int getMaxWidth()
    {
        return this.fallback.getMaxWidth();
    }

    @Override
    public int getMaxHeight()
    {
        return this.fallback.getMaxHeight();
    }

    @Override
    public void addChild(Element2 element)
    {
        this.primary.addChild(element);
    }

    @Override
    public void update()
    {
        this.fallback.update();
    }

    @Override
    public boolean isExpanded()
    {
        return this.fallback.isExpanded();
    }

    @Override
    public void collapse()
    {
        this.fallback.collapse();
    }

    /**
     * The view placed in a layout is fallback's view, not primary's.
     */
    @Override
    public View getView()
    {
        return this.fallback.getView();
    }


    /**
     * Leaves fallback and primary null.
     */
    public ProxyWidget(ClientHelper parent, Context context, Node dataSource)
    {
        super(parent, context, dataSource);
    }


	@Override
	public ArrayList getChildren()
	{
		return this.primary.getChildren();
	}


}
