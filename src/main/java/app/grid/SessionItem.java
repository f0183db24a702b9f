package app.grid;

import android.view.View;

import java.util.TreeMap;

import app.layout.LayoutManager;
import app.log.FileLog;
import app.model.ClientHelper;
import app.model.Element2;

public final class SessionItem implements Element2
{	
	public ClientHelper host;
	public String label;
	public String sessionName;
	public boolean active;
	
	

	public String getName()
	{
		return this.sessionName;
	}

	public boolean isVisible()
	{
		return true;
	}

	public boolean isExpanded()
	{
		return false;
	}

	public void expand()
	{

	}

	public void collapse()
	{

	}

	public void update()
	{

	}

	public TreeMap getAttributes2()
	{
		return null;
	}

	public View getView()
	{
		return null;
	}

	public void select()
	{
		
	}
	
	/**
	 * An inactive session sends "dubbleclick" under its own name to host, which must be a
	 * LayoutManager. An already active session only logs. The active flag is set by
	 * SessionList.addChild.
	 */
	public void activate()
	{
	    if(!active)
	    {
	        FileLog.debug("G2Session", this.label);
            ((LayoutManager)host).dispatchEvent(this.sessionName, "dubbleclick", "");
	    }
	    else
	    {
	        FileLog.debug("G2Session", this.label + ", already active");
	    }
	}
}
