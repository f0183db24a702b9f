/*
 * Holds one grid column's settings read from a "col" element, where the element's text is the
 * caption. A "System.Double" column gets a number formatter built from the host's separators, and
 * a "System.Drawing.Image" column is flagged as an image column.
 */
package app.grid;

import org.w3c.dom.Node;

import app.layout.LayoutManager;
import app.layout.XmlUtils;
import app.model.ClientHelper;
import app.numberformat.NumberParser;

public final class GridColumn
{	
	public final String name;
	public final String caption;
	public final String type;
	public final boolean editable;
	public NumberParser formatter;
	public final String filter;
	public final int decimals;
	public final int height;
	public final int width;
	public boolean isImage;

	public GridColumn(ClientHelper host, Node element)
	{
		name = XmlUtils.getAttrOrDefault(element, "n", "");
		editable = XmlUtils.getBooleanAttr(element, "editable", false);
		type = XmlUtils.getAttrOrDefault(element, "type", "");
		// A value of -1 means the attribute was absent.
		decimals = XmlUtils.getIntAttr(element, "dec", -1);
		width = XmlUtils.getIntAttr(element, "width", -1);
		height = XmlUtils.getIntAttr(element, "height", -1);
		filter = XmlUtils.getAttrOrDefault(element, "filter", "");
		caption = element.getTextContent();

		if (type.equals("System.Double"))
			formatter = new NumberParser(((LayoutManager)host).decimalSeparator, ((LayoutManager)host).groupingSeparator, decimals);
		else if (type.equals("System.Drawing.Image"))
			isImage = true;
	}
}
