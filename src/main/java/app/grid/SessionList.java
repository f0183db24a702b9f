/*
 * Collects SessionItem entries in arrival order and picks the one whose name equals selectedName
 * as the selected, active session, recording its position. It reports itself as an invisible,
 * never-expanded container named "Sessions", with no view, no attributes and no children list.
 */
package app.grid;

import android.view.View;

import java.util.ArrayList;
import java.util.TreeMap;

import app.model.Container;
import app.model.Element2;

public final class SessionList implements Container
{    
    public ArrayList sessions;
    public String selectedName;
    public SessionItem selectedSession;
    public int selectedIndex;

    @Override
    public void addChild(Element2 element)
    {
        // Any element that is not a SessionItem throws ClassCastException, and sessions must be
        // non-null.
        SessionItem ses = (SessionItem) element;
        
        // Only the first matching name is selected, and later duplicates are added without being
        // marked active here. selectedIndex is the size before adding, which is the new item's
        // index: after two earlier items it is 2.
        if (ses.getName().equals(this.selectedName) && this.selectedSession == null)
        {
            this.selectedSession = ses;
            this.selectedSession.active = true;
            this.selectedIndex = this.sessions.size();
        }
        
        this.sessions.add(ses);
        
    }

    @Override
    public String getName()
    {
        return "Sessions";
    }

    @Override
    public boolean isVisible()
    {
        return false;
    }

    @Override
    public boolean isExpanded()
    {
        return false;
    }

    @Override
    public void expand()
    {

    }

    @Override
    public void collapse()
    {

    }

    @Override
    public void update()
    {

    }

    @Override
    public TreeMap getAttributes2()
    {
        return null;
    }

    @Override
    public View getView()
    {
        return null;
    }

    @Override
    public void select()
    {
        
    }

    @Override
    public ArrayList getChildren()
    {
        return null;
    }

}
