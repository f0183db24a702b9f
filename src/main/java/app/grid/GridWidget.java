/*
 * Builds a list-based grid from an XML element: row styles, columns, rows of formatted cells, and
 * an optional header with sort and filter controls. The constructor reads "style" elements from
 * the whole document, then walks the element's "col" and "r" children in order into a
 * ColumnAdapter that feeds a MeasuredListView. collapse attaches the adapter, either directly or
 * through a filter pass. createFocusMap collects only the state that differs from what the XML
 * gave, such as scroll, selection, filters and pending edits, to send back to the host. Images for
 * row styles load asynchronously and refresh the visible rows when they arrive.
 */
package app.grid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.consafelogistics.x2client.R;

import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.base3.SizedView;
import app.drawable.FormUtils;
import app.layout.LayoutManager;
import app.layout.XmlUtils;
import app.model.ClientHelper;
import app.model.ResultListener;
import app.model.TransferResult;
import app.numberformat.NumberParser;
import app.scroll.MeasuredListView;
import app.settings2.GridSettings;
import app.ui.input.EditorActionHandler;
import app.ui.input.NameValueTagView;
import app.ui.input.TextChangeHandler;
import app.ui2.CellView;

public final class GridWidget extends SizedView implements AdapterView.OnItemClickListener, ResultListener
{
	public final View headerView;
	public final ColumnAdapter adapter;
	/**
	 * This list is shared by reference with every row, which read their column settings through
	 * it.
	 */
	public final ArrayList columns = new ArrayList();
	public final MeasuredListView listView;
	public final boolean sortable;
	public final boolean filterable;
	public final ImageButton filterButton;
	public final ImageButton sortButton;
	public final PopupMenu filterMenu;
	public final PopupMenu sortMenu;
	public final EditText globalFilter;
	public final ImageButton clearButton;
	public final ViewGroup filterContainer;

	/**
	 * Holds one NameValueTagView for each captioned column when filtering is on; a field's menu
	 * item id is its 1-based position in this list.
	 */
	public final ArrayList filterFields = new ArrayList();
	/**
	 * Uses default settings to parse the raw cell text of numeric columns before each column's own
	 * formatter writes it out again.
	 */
	public final NumberParser numberParser = new NumberParser();
	public final TreeMap styleMap = new TreeMap();
	/**
	 * These are the scroll offsets the XML gave; createFocusMap reports an offset only when the
	 * list has moved away from it.
	 */
	public final int scrollX;
	public final int scrollY;
	public boolean loaded;
	/**
	 * Maps GridColumn to an edited String value; createFocusMap sends the entries once and then
	 * sets the field to null.
	 */
	public Map pendingEdits;

	@Override
	public View getView()
	{
		return container;
	}

	@Override
	public int getMinWidth()
	{
		return 10;
	}

	@Override
	public int getMinHeight()
	{
		return 10;
	}

	@Override
	public int getMaxWidth()
	{
		return 20000;
	}

	@Override
	public int getMaxHeight()
	{
		return 20000;
	}

	@Override
	public boolean isExpanded()
	{
		return false;
	}

	/**
	 * Only the rows the adapter currently reports are cleared.
	 */
	public void clearSelection()
	{	
		for (int i = 0; i < adapter.getCount(); i++)
			adapter.getItem(i).selected = false;
	}

	public GridWidget(ClientHelper clientHelper, Context context, Node element)
	{
		super(clientHelper, context, element);

		ArrayList rows = new ArrayList();
		LayoutManager host = (LayoutManager) clientHelper;
		context2 = context;
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);

		listView = new MeasuredListView(context);
		listView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));		
		int background = Color.rgb(245, 250, 250);
		listView.setDivider(new ColorDrawable(background));
		listView.getSelector().setColorFilter(context.getResources().getColor(R.color.pressed), PorterDuff.Mode.SRC_ATOP);
		listView.setDividerHeight(host.densityScale.toPixels(2));
		listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
		listView.setOnMeasuredListener(new FormPanelCallbacks(this));

		// style tags
		Document doc = element.getOwnerDocument();
		// The search covers the whole owner document, not just this element, and a later style
		// with the same name replaces the earlier one in styleMap.
		NodeList styleElements = doc.getElementsByTagName("style");

		for (int i = 0; i < styleElements.getLength(); i++)
		{
			Node styleElement = styleElements.item(i);
			RowStyle gs = new RowStyle();
			gs.name = XmlUtils.getAttrOrDefault(styleElement, "n", "");
			gs.backgroundColor = FormUtils.parseColor(Integer.MAX_VALUE, XmlUtils.getAttrOrDefault(styleElement, "bc", ""));
			gs.textColor = FormUtils.parseColor(Integer.MAX_VALUE, XmlUtils.getAttrOrDefault(styleElement, "fc", ""));
			gs.imageKey = (XmlUtils.getAttrOrDefault(styleElement, "img", ""));
			styleMap.put(gs.name, gs);

			// A style image missing from the cache is requested, and onSuccess matches the reply
			// to the style by imageKey.
			if (gs.imageKey != null && gs.imageKey.length() > 0)
			{	
				if (host.drawables.containsKey(gs.imageKey))
				{
					gs.image = (BitmapDrawable) host.drawables.get(gs.imageKey);
				}
				else
					host.requestResource(this, gs.imageKey);
			}
		}

		String selectionMode = XmlUtils.getAttrOrDefault(element, "selmode", "row");
		scrollY = XmlUtils.getIntAttr(element, "scrolly", 0);
		scrollX = XmlUtils.getIntAttr(element, "scrollx", 0);

		// Only "multi" allows several selected rows; any other value, including the default "row",
		// gives single choice.
		if (selectionMode.equals("multi"))
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		else
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		filterable = XmlUtils.getBooleanAttr(element, "showfilter", false);
		sortable = XmlUtils.getBooleanAttr(element, "usrsort", false);

		// The header is built only when filtering or sorting is on; otherwise every header field
		// is set to null, so other code must check them before use.
		if (filterable || sortable)
		{
			boolean hasCaptions = false;
			NodeList cols = element.getChildNodes();

			for (int i = 0; i < cols.getLength(); i++)
			{
				Node nodeCol = cols.item(i);

				if (!nodeCol.getNodeName().equals("col"))
					continue;

				String name = XmlUtils.getAttrOrDefault(nodeCol, "n", "");
				boolean editable = XmlUtils.getBooleanAttr(nodeCol, "editable", false);
				String type = XmlUtils.getAttrOrDefault(nodeCol, "type", "");
				int decimals = XmlUtils.getIntAttr(nodeCol, "dec", -1);
				int width = XmlUtils.getIntAttr(nodeCol, "width", -1);
				int height = XmlUtils.getIntAttr(nodeCol, "height", -1);
				String filter = XmlUtils.getAttrOrDefault(nodeCol, "filter", "");
				String caption = nodeCol.getTextContent();

				if (type.equals("System.Double"))
				{
					DecimalFormat format;

					if (decimals > 0)
						format = new DecimalFormat("###,##0." + FormUtils.repeatChar('0', decimals));
					else if (decimals < 0)
						format = new DecimalFormat("###,##0." + FormUtils.repeatChar('#', 50));
					else
						format = new DecimalFormat("###,###");
					DecimalFormatSymbols dfs = format.getDecimalFormatSymbols();
					dfs.setDecimalSeparator(host.decimalSeparator);
					dfs.setGroupingSeparator(host.groupingSeparator);
					format.setGroupingUsed(host.groupingSeparator != 0);
					format.setDecimalFormatSymbols(dfs);
				}
				else if (type.equals("System.Drawing.Image"))
				{

				}

				// This first pass only finds out whether any column has a non-blank caption,
				// stopping at the first one, because the filter button is useless without
				// captioned columns to filter on.
				if (!caption.trim().isEmpty())
				{
					hasCaptions = true;
					break;
				}
			}

			int sortVisibility = sortable ? View.VISIBLE : View.GONE;
			int globalVisibility = filterable ? View.VISIBLE : View.GONE;
			// The global filter box depends on filterable alone, while the filter button also
			// needs a captioned column.
			int filterVisibility = filterable && hasCaptions ? View.VISIBLE : View.GONE;
			LayoutInflater layoutInflater = LayoutInflater.from(this.context);
			headerView = layoutInflater.inflate(R.layout.grid_header_view, container, false);
			headerView.findViewById(R.id.global_filter_container).setVisibility(globalVisibility);
			filterButton = (ImageButton) headerView.findViewById(R.id.filter_button);
			filterButton.setVisibility(filterVisibility);
			sortButton = (ImageButton) headerView.findViewById(R.id.sort_button);
			sortButton.setVisibility(sortVisibility);
			headerView.findViewById(R.id.sort_button_layout).setVisibility(sortVisibility);			
			filterContainer = (ViewGroup) headerView.findViewById(R.id.filter_container);
			filterContainer.setVisibility(globalVisibility);

			if (filterable)
			{
				// Each listener receives this widget and a numeric code, and the codes differ
				// between buttons.
				filterMenu = new PopupMenu(this.context, filterButton);
				filterMenu.setOnMenuItemClickListener(new PopupItemClickListener(this, 1));
				filterButton.setOnClickListener(new HeaderButtonListener(this, 1));
				globalFilter = (EditText) headerView.findViewById(R.id.global_filter);
				globalFilter.setText(XmlUtils.getAttrOrDefault(element, "globalFilter", ""));
				globalFilter.addTextChangedListener(new TextChangeHandler(this, 2));
				globalFilter.setOnEditorActionListener(new EditorActionHandler(this, 3));
				clearButton = (ImageButton) headerView.findViewById(R.id.clear_button);
				clearButton.setOnClickListener(new HeaderButtonListener(this, 2));
			}
			else
			{
				// Final fields must be assigned on every path, so the unused controls get null
				// here.
				filterMenu = null;
				globalFilter = null;
				clearButton = null;
			}
			if (sortable)
			{
				sortMenu = new PopupMenu(this.context, sortButton);
				sortMenu.setOnMenuItemClickListener(new PopupItemClickListener(this, 0));
				sortButton.setOnClickListener(new HeaderButtonListener(this, 0));
			}
			else
			{
				sortMenu = null;
			}

			container.addView(headerView);
		}
		else
		{
			headerView = null;
			filterButton = null;
			sortButton = null;
			filterMenu = null;
			sortMenu = null;
			globalFilter = null;
			clearButton = null;
			filterContainer = null;
		}

		// Columns and rows are read in document order, so a row can use only the columns declared
		// before it. A row with more "c" cells than those columns makes columns.get throw.
		NodeList childNodes = element.getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++)
		{
			Node nodeRow = childNodes.item(i);
			final String nodeName = nodeRow.getNodeName();

			if (nodeName.equals("col"))
			{
				GridColumn col = new GridColumn(clientHelper, nodeRow);
				columns.add(col);

				// filterMenu and filterContainer are non-null here because filterable created
				// them. The menu id is the new list size, so the first field gets id 1. Only
				// fields with a non-empty initial filter value are shown at once.
				if (filterable && !col.caption.trim().isEmpty())
				{
					NameValueTagView nvf = new NameValueTagView(this.context);
					nvf.setName(col.name);
					nvf.setValue(col.filter);
					nvf.setCaption(col.caption);
					nvf.setTag(col.name);
					nvf.setOnClearListener(new FormPanelCallbacks(this));
					nvf.setOnValueChangedListener(new FormPanelCallbacks(this));
					nvf.setOnEnterPressedListener(new FormPanelCallbacks(this));
					Menu menu = filterMenu.getMenu();
					filterFields.add(nvf);
					menu.add(0, filterFields.size(), filterFields.size(), nvf.getCaption());					
					if (nvf.getValue().length() > 0)
						filterContainer.addView(nvf);
				}
				// The sort item id is the 1-based position among all columns, captioned or not:
				// the third column gets id 3.
				if (sortable)
					sortMenu.getMenu().add(0, columns.size(), columns.size(), col.caption);
			}
			else if (nodeName.equals("r"))
			{
				GridRow gr = new GridRow();
				gr.cells = new ArrayList();
				gr.selected = false;
				gr.imageColumn = -1;
				gr.columns = columns;
				gr.index = XmlUtils.getIntAttr(nodeRow, "ind", -1);
				gr.styleName = XmlUtils.getAttrOrDefault(nodeRow, "st", "");
				gr.selected = XmlUtils.getBooleanAttr(nodeRow, "selr", false);
				gr.level = XmlUtils.getIntAttr(nodeRow, "lvl", 0);

				// index of the first image column, or -1
				for (int x = 0; x < columns.size(); x++)
				{					
					if (((GridColumn)columns.get(x)).isImage)
					{
						gr.imageColumn = x;
						break;
					}
				}

				NodeList cellNodes = nodeRow.getChildNodes();
				int cellIndex = 0;

				for (int x = 0; x < cellNodes.getLength(); x++)
				{
					Node nodeCell = cellNodes.item(x);

					if (!nodeCell.getNodeName().equals("c"))
						continue;

					String text = nodeCell.getTextContent().trim();

					// For a numeric column the text is parsed and then formatted again with the
					// column's separators and decimals; other columns keep the trimmed text.
					NumberParser formatter = ((GridColumn)columns.get(cellIndex)).formatter;					
					if (formatter != null)
					{
						double value = numberParser.parse(text);
						text = formatter.format.format(value);
					}

					gr.cells.add(text);

					cellIndex++;
				}
				// An unknown style name leaves style as null.
				if (gr.styleName.length() > 0)
					gr.style = (RowStyle) styleMap.get(gr.styleName);
				rows.add(gr);
			}
		}

		ClientHelper owner = this.style.owner;
		ColumnAdapter gridAdapter = new ColumnAdapter(this.context, -1, rows);
		gridAdapter.filterApplied = false;
		// items starts as a separate copy of the full row list.
		gridAdapter.items = new ArrayList(rows);
		gridAdapter.host = owner;
		gridAdapter.context = this.context;
		gridAdapter.listView = listView;
		// The indent is 25 density-independent units converted to pixels.
		gridAdapter.indent = ((LayoutManager) owner).densityScale.toPixels(25);
		gridAdapter.updateMaxImageWidth();
		adapter = gridAdapter;
		listView.setScrollbarFadingEnabled(false);

		// In single-choice mode this widget handles taps itself when any "G2STATECMD" element in
		// the document has n="nextCmd"; otherwise an ItemClickListener does. Each such element
		// checked before a match needs an "n" attribute, or the cast fails. Multi-choice mode sets
		// no item click listener.
		if (listView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE)
		{
			NodeList serverNodes = element.getOwnerDocument().getElementsByTagName("G2STATECMD");
			boolean serverHit = false;

			for (int i = 0; i < serverNodes.getLength(); i++)
			{
				Node serverNode = serverNodes.item(i);
				Node attribute = serverNode.getAttributes().getNamedItem("n");
				if (((Attr) attribute).getValue().equals("nextCmd"))
				{
					listView.setOnItemClickListener(this);
					serverHit = true;
					break;
				}
			}

			if (!serverHit)
				listView.setOnItemClickListener(new ItemClickListener(this));
		}

		listView.setOnItemLongClickListener(new ItemLongClickListener(this));
		container.addView(listView);
	}

	@Override
	public boolean isVisible()
	{
		return true;
	}

	@Override
	public TreeMap createFocusMap()
	{
		TreeMap attrs = new TreeMap();

		if (globalFilter != null && globalFilter.getText().length() > 0)
			attrs.put("globalFilter", globalFilter.getText().toString());
		if (scrollX != listView.getScrollX())
			attrs.put("scrollx", Integer.toString(listView.getScrollX()));

		// calculate scroll y
		int scroll;

		// Heights of the positions above firstVisible are summed, then the part of the first child
		// above the top is added. Example: 40px rows, first visible 1, top -10, padding 0: 40 + 10 = 50.
		if (adapter.getCount() <= 0)
			scroll = 0; // No items, zeroed scroll
		else
		{
			int firstVisible = listView.getFirstVisiblePosition();
			int h = 0;
			// Each row above the first visible one is rebuilt through the adapter and measured at
			// the list's width with unbounded height, so rows of different heights are summed
			// correctly.
			int wspec = View.MeasureSpec.makeMeasureSpec(listView.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
			int hspec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

			for (int k = 0; k < firstVisible; k++)
			{
				View item = adapter.getView(k, null, listView);
				item.measure(wspec, hspec);
				h += item.getMeasuredHeight();
			}

			View firstChild = listView.getChildAt(0);
			// With no child views attached, the scroll value is just the summed height.
			scroll = h - (firstChild == null ? 0 : firstChild.getTop() - listView.getPaddingTop());
		}

		if (scrollY != scroll)
			attrs.put("scrolly", Integer.toString(scroll));

		StringBuilder selectedRows = new StringBuilder();

		// Selected rows are sent as their server indexes joined by commas, for example "2,5".
		for (int i = 0; i < adapter.getCount(); i++)
		{
			GridRow gridRow = adapter.getItem(i);

			if (gridRow.selected)
			{
				if (selectedRows.length() != 0)
					selectedRows.append(",");

				selectedRows.append(gridRow.index);
			}
		}

		if (selectedRows.length() > 0)
			attrs.put("selr", selectedRows.toString());

		if (filterable)
		{
			for (NameValueTagView nvf : (ArrayList<NameValueTagView>) filterFields)
				if (nvf.getValue().length() > 0)
					attrs.put(nvf.getName() + "filter", nvf.getValue());
		}

		if (pendingEdits != null && pendingEdits.size() > 0)
		{
			for (Object omEntry : pendingEdits.entrySet())
			{
				Map.Entry m = (Map.Entry) omEntry;
				GridColumn col = (GridColumn) m.getKey();
				attrs.put("editCol_" + col.name, (String) m.getValue());
			}

			pendingEdits = null;
		}

		if (attrs.size() > 0)
			return attrs;
		else
			return null;
	}

	/**
	 * Requires filtering to be on, because globalFilter is null otherwise. The column filter
	 * fields are handed to the adapter before the global text is filtered.
	 */
	public void applyFilter(FilterCompleteListener callback)
	{
		adapter.filterFields = filterFields;
		adapter.getFilter().filter(globalFilter.getText(), callback);
	}

	public void onRowTapped(GridRow gridRow)
	{
		// A null row sends a null argument and changes no selection.
		String styleID = gridRow == null ? null : Integer.toString(gridRow.index);

		if (gridRow != null)
			gridRow.selected = true;

		listView.invalidateViews();

		// The click event goes to the host only when the tap setting is on, which it is by
		// default; the row is marked selected either way.
		if (new GridSettings(context2).getBoolean("preferences_action_on_tap_value", true))
			((LayoutManager) host).dispatchEvent(style.name, "click", styleID);
	}

	@Override
	public void collapse()
	{
		// Without filtering, the adapter is attached at once and the grid counts as loaded; with
		// filtering, the FilterCompleteListener receives the result of the filter pass.
		if (filterable)
			applyFilter(new FilterCompleteListener(this));
		else
		{
			listView.setAdapter(adapter);
			loaded = true;
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int pos, long id)
	{
		// Only one row stays selected, because all others are cleared first. The tapped view must
		// be a CellView whose tag is its GridRow.
		clearSelection();
		onRowTapped(((CellView) view).getTag());
	}

	@Override
	public void onSuccess(TransferResult result)
	{
		for (RowStyle gi : (Collection<RowStyle>) styleMap.values())
			if (gi.imageKey.equalsIgnoreCase(result.message))
			{
				gi.image = FormUtils.toDrawable(context.getResources(), result);
				LayoutManager host = (LayoutManager) this.host;
				host.cacheDrawable(gi.image, result.message);
				if (adapter != null)
				{
					// The widest image can change, so every attached row view is restyled with the
					// new minimum width and the list is redrawn.
					adapter.updateMaxImageWidth();

					// update all visible rows
					for (int i = 0; i < adapter.listView.getChildCount(); i++)
					{
						CellView v = (CellView) adapter.listView.getChildAt(i);
						v.setStylingAttributes(adapter.imageMinWidth);
					}

					adapter.listView.invalidate();
				}
			}
	}

	@Override
	public void onFailure(TransferResult result)
	{
		// A missing-file error leaves the cache unchanged; any other error caches null under the
		// key.
		if (!(result.error instanceof FileNotFoundException))
		{
			((LayoutManager) host).cacheDrawable(null, result.message);
		}
	}

	/**
	 * Both fields are assigned first in the constructor, because the list, the header and the
	 * filter views are built on them.
	 */
	public final LinearLayout container;
	public final Context context2;
}
