/*
 * Stands in for a DataItem and passes nearly every call to delegate, which addChild installs when
 * it receives a DataItem child. Its own state is the XML node returned by getXmlNode, a
 * SessionList returned by getStyle, and the children list that removeChild fills and hasChildren
 * scans. Forwarding calls throw NullPointerException while delegate is null, so a DataItem child
 * must be added first.
 */
package app.grid;

import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import app.model.ClientHelper;
import app.model.DataItem;
import app.model.Element2;
import app.model.ImageEntry;

public final class ForwardingNode implements DataItem
{
    public DataItem delegate;
    public SessionList sessionList;
    public ClientHelper host;
    public Node node;
    public ArrayList children;
    
    /**
     * Records the element in children, which must be non-null. addChild later hands each recorded
     * element to a new delegate's removeChild.
     */
    public void removeChild(Element2 child) 
    {
        this.children.add(child);
        
    }

    public String getLabel()
    {
        return delegate.getLabel();
    }

    public ImageEntry getImageInfo()
    {
        return delegate.getImageInfo();
    }

    /**
     * A DataItem child replaces delegate and then receives each recorded element through
     * removeChild, in order. The list is kept, so a later DataItem gets all of them again. A
     * SessionList child is stored for getStyle, and any other child is ignored.
     */
    public void addChild(Element2 child)
    {
        if (child instanceof DataItem)
        {
            this.delegate = (DataItem) child;
            Iterator<Element2> removeIter = this.children.iterator();
            while (removeIter.hasNext())
            {
                this.delegate.removeChild(removeIter.next());
            }
        }
        else if (child instanceof SessionList)
        {
            this.sessionList = (SessionList) child;
        }
        
    }

    public void update()
    {
        delegate.update();
        
    }

    public boolean isExpanded()
    {
        return delegate.isExpanded();
    }

    public String getName()
    {
        return delegate.getName();
    }

    @Override
    public void collapse()
    {
        delegate.collapse();
        
    }

    @Override
    public void expand()
    {
        delegate.expand();
        delegate.getView();
        
    }

    @Override
    public void select()
    {
        delegate.select();
        
    }

    @Override
    public Node getXmlNode()
    {
        return node;
    }

    @Override
    public int getLevel()
    {
        return delegate.getLevel();
    }

    @Override
    public ArrayList getItems()
    {
        return delegate.getItems();
    }

    @Override
    public View getView()
    {
        return delegate.getView();
    }

    @Override
    public TreeMap getAttributes2()
    {
        return delegate.getAttributes2();
    }

    @Override
    public void setAttribute(String key, String value)
    {
        delegate.setAttribute(key, value);
    }

    @Override
    public boolean isVisible()
    {
        return delegate.isVisible();
    }

    @Override
    public boolean hasChildren()
    {
        // Returns true as soon as one recorded element reports isExpanded, and an empty list gives
        // false.
        Iterator<Element2> iter = this.children.iterator();
        while (iter.hasNext())
        {
            if (iter.next().isExpanded())
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public ArrayList getChildren()
    {
        return delegate.getChildren();
    }

    @Override
    public SessionList getStyle()
    {
        return sessionList;
    }

    @Override
    public void readXml(Document source, boolean processClasses, boolean clearAttributes)
    {
        delegate.readXml(source, processClasses, clearAttributes);
    }

    @Override
    public void setText(String text)
    {
        delegate.setText(text);
    }

    @Override
    public void setImageUrl(String imageUrl)
    {
        delegate.setImageUrl(imageUrl);
    }

}
