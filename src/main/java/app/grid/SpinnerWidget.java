/*
 * Builds a drop-down list from the rows child of its XML element. Every r element's text becomes
 * an item, and the selr attribute gives the starting position. Without selr, a "(Choose an item)"
 * placeholder is put first and selected, and hasPlaceholder shifts reported positions down by one.
 * createFocusMap reports a changed position as selr, and onItemSelected sends "change" for a
 * checkable style.
 */
package app.grid;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.base3.SizedView;
import app.layout.LayoutManager;
import app.layout.XmlUtils;
import app.model.ClientHelper;

public final class SpinnerWidget extends SizedView implements AdapterView.OnItemSelectedListener 
{	
	public final Context context5;
	public final Spinner spinner;

	public int width = 0;
	public final int height;
	public int minWidth = 0;
	public boolean hasPlaceholder = false;
	public int selectedRow;
	
	@Override
    public TreeMap createFocusMap()
    {
        TreeMap map = null;
        int i = this.spinner.getSelectedItemPosition();
        if (this.selectedRow != i)
        {
            map = new TreeMap();
            // With a placeholder, selectedRow is 0. Keeping that row returns null, and picking
            // position 3 reports selr 2.
            map.put("selr", Integer.toString((hasPlaceholder ? i - 1 : i)));
        }
        return map;
    }
	
	@Override
	public int getMinWidth() 
	{
		return this.height;
	}

	@Override
	public int getMinHeight()
    {
    	// Follows the same rule as DateField. A minWidth of 10 or less gives 10, and otherwise the
    	// result is the smaller of minWidth and width, which starts at no less than 200.
    	if(this.minWidth >10)
		{
			return this.minWidth < this.width ? this.minWidth:this.width;
		}
    	return 10;
    }

	@Override
	public int getMaxWidth() 
	{
		return this.height; 
	}

	@Override
	public int getMaxHeight() 
	{
		return this.width;
	}

	@Override
	public boolean isExpanded() 
	{
		return false;
	}

	@Override
	public View getView() 
	{
		return this.spinner;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
	{
	    // Compares with selectedRow as set in the constructor, so returning to that row sends
	    // nothing. The event carries an empty value.
	    if (style.checkable && (selectedRow != this.spinner.getSelectedItemPosition()))
        {
            ((LayoutManager)host).dispatchEvent(style.name, "change", "");
        }
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) 
	{

		
	}
	
	public SpinnerWidget(final ClientHelper host, Context context, Node dataSource)
	{
		super(host,context, dataSource); 	
		this.context5 = context;
		final List list = new ArrayList<String>();
		// dataSource must be an Element with a rows child, and -1 is the default passed to
		// getIntAttr for selr.
		final Element element = (Element)dataSource;
	    Node rows = XmlUtils.findFirstChildElement(element,"rows");
        this.selectedRow = XmlUtils.getIntAttr(rows, "selr", -1);
        final NodeList rowList = rows.getChildNodes();
        if (this.selectedRow == -1) 
        {
            hasPlaceholder = true;
            list.add("(Choose an item)");
            this.selectedRow = 0;
        }
        for (int i = 0; i < rowList.getLength(); ++i)
        {
            final Node rowNode = rowList.item(i);
            // The name test ignores case, and text nodes and other nodes are skipped.
            if (rowNode.getNodeName().equalsIgnoreCase("r"))
            {
                list.add(rowNode.getTextContent());
            }
        }
        spinner = new Spinner(context5);
        this.applyStyle(spinner);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        spinner.setSelection(selectedRow);
        // The spinner is measured unconstrained, and the width is then raised to at least 200, so
        // a measured 150 becomes 200.
        spinner.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.UNSPECIFIED));
        this.height = spinner.getMeasuredHeight();
        this.width = spinner.getMeasuredWidth();
        if(this.width < 200)
        {
        	this.width = 200;
        }
        String minWidthVal = XmlUtils.getAttrOrDefault(dataSource, "minWidth", "");
		this.minWidth = ((LayoutManager)host).parseWidth(minWidthVal);
        // The listener is registered after the starting selection is set.
        spinner.setOnItemSelectedListener(this);
	}
	
}
