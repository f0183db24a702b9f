/*
 * Holds the data for one grid row: its cell texts, selection flag, server index, style and nesting
 * level.
 */
package app.grid;

import java.util.ArrayList;

public final class GridRow
{
	public ArrayList<String> cells;
	public boolean selected;
	public int index;
	public int imageColumn;
	public ArrayList<GridColumn> columns;
	public String styleName;	
	public RowStyle style;
	public int level;

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Each cell is followed by one space, including the last.
		for (String s : cells)
		{
			sb.append(s);
			sb.append(" ");
		}

		return sb.toString();
	}
}
