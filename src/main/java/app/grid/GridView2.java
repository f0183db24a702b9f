/*
 * Builds a scrollable data grid from an XML node: row styles come from every "style" element of
 * the owning document, and the node's "col" and "r" children become ColumnDef and RowData entries
 * that share one columns list. The constructor can add a header bar with a global filter,
 * per-column filter tags and a sort menu. It then inserts a fixed header row at index 0, appends a
 * trailing filler column, and hands the rows to the ClassicGridDataView either directly or through
 * applyFilters. applyFilters narrows rows into filteredRows and then calls setRows, which sizes
 * the data view, starts image loads and runs a BackgroundTask. createFocusMap reports changed
 * scroll, filter, selection and edit state as a map, and the ResultListener callbacks store
 * downloaded style images.
 */
package app.grid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.consafelogistics.x2client.R;

import app.base3.SizedView;
import app.drawable.FormUtils;
import resource.transfer.ResourceManager;
import app.layout.LayoutManager;
import app.layout.XmlUtils;
import app.model.ClientHelper;
import app.model.ResultListener;
import app.model.TransferResult;
import app.numberformat.NumberParser;
import app.settings2.GridSettings;
import app.ui.input.EditorActionHandler;
import app.ui.input.NameValueTagView;
import app.ui.input.TextChangeHandler;
import app.update.BackgroundTask;

import e.client.g2.views.ClassicGridDataView;
import e.client.g2.views.ClassicGridHeaderView;
import e.client.g2.views.ClassicGridHorizontalScrollView;
import e.client.g2.views.ClassicGridScrollView;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class GridView2 extends SizedView implements ResultListener {

    public final ClientHelper host2;
    public final LinearLayout root;
    /**
     * Every RowData, the header row included, holds this same list by reference, so the filler
     * column added in the constructor reaches all rows. When selmode is multi, index 0 is the
     * check-box column.
     */
    public final ArrayList columns = new ArrayList();
    /**
     * All parsed rows, with the fixed header row at index 0. applyFilters reads this list and
     * never changes it.
     */
    public ArrayList rows = new ArrayList();
    /**
     * Rebuilt on each applyFilters call and passed to setRows, so the data view shows this list
     * whenever filtering is on.
     */
    public ArrayList filteredRows = new ArrayList();
    /**
     * One NameValueTagView per captioned column, in column order. A filter's menu item id is its
     * 1-based position in this list.
     */
    public final ArrayList filters = new ArrayList();
    public final Context context3;
    /**
     * Built with no arguments and used to read raw numeric cell text before a column's own format
     * rewrites it.
     */
    public final NumberParser numberFormatter = new NumberParser();
    /**
     * RowStyle by name. A later style with a duplicate name replaces the earlier one.
     */
    public final TreeMap styles = new TreeMap();

    public final boolean userSort;
    public final boolean showFilter;
    /**
     * Scroll positions read from the node. createFocusMap reports a scroll position only when it
     * differs from these.
     */
    public final int savedScrollX;
    public final int savedScrollY;

    public View headerView;
    public PopupMenu filterMenu;
    public PopupMenu sortMenu;
    public ImageButton filterButton;
    public ImageButton sortButton;
    public ViewGroup filterContainer;
    public EditText globalFilter;
    public ImageButton clearButton;

    /**
     * Passed to the data view in setRows and given the header row and column widths there. Other
     * GridScrollController instances, built with an extra int argument, act as the individual
     * listeners below.
     */
    public final GridScrollController dataListener = new GridScrollController(GridView2.this);

    public final View dataGridLayout;
    public final ClassicGridDataView dataView;
    public final ClassicGridHeaderView headerDataView;
    public final ClassicGridScrollView scrollViewVertical;
    public final ClassicGridHorizontalScrollView scrollViewHorizontal;

    /**
     * Column-to-text edits, keyed by ColumnDef with String values. createFocusMap sends them once
     * and then sets this field to null.
     */
    public Map pendingEdits;

    public GridView2(final ClientHelper host, Context context, Node node) {
        super(host, context, node);

        this.host2 = host;
        context3 = context;

        root = new LinearLayout(context);
        root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        root.setOrientation(LinearLayout.VERTICAL);

        int maxIconWidth = 0;
        int maxIconHeight = 0;

        // Styles are gathered from the whole owning document, not just from this node's children.
        final NodeList stylesNodeList = node.getOwnerDocument().getElementsByTagName("style");
        for(int i = 0; i < stylesNodeList.getLength(); i++) {
            final Node styleNode = stylesNodeList.item(i);
            final RowStyle rowStyle = new RowStyle();
            rowStyle.name = XmlUtils.getAttrOrDefault(styleNode, "n", "");
            rowStyle.backgroundColor = FormUtils.parseColor(Integer.MAX_VALUE, XmlUtils.getAttrOrDefault(styleNode, "bc", ""));
            rowStyle.textColor = FormUtils.parseColor(0, XmlUtils.getAttrOrDefault(styleNode, "fc", ""));
            rowStyle.imageKey = XmlUtils.getAttrOrDefault(styleNode, "img", "");

            // The host's cached drawable is reused unless it is absent or its bitmap was recycled.
            // Only then is the image looked up among the app's drawable resources, under the name
            // that ResourceManager.toResourceName gives.
            if(rowStyle.imageKey != null && rowStyle.imageKey.length() > 0) {
                if(((LayoutManager)host).drawables.containsKey(rowStyle.imageKey))
                    rowStyle.image = (BitmapDrawable)((LayoutManager)host).drawables.get(rowStyle.imageKey);

                if(rowStyle.image == null || rowStyle.image.getBitmap().isRecycled()) {
                    // load the image from the app's drawable resources
                    final ResourceManager resourceManager = ((LayoutManager)host).resourceManager;
                    final String resourceName = ResourceManager.toResourceName(rowStyle.imageKey);
                    final Context resourceContext = resourceManager.context;
                    // getIdentifier returns 0 when no drawable of that name exists, and that
                    // leaves the style without an image.
                    final int identifier = resourceContext.getResources().getIdentifier(resourceName, "drawable", resourceContext.getPackageName());
                    BitmapDrawable drawable;
                    if(identifier != 0) {
                        drawable = (BitmapDrawable) resourceContext.getResources().getDrawable(identifier);
                        // A recycled bitmap cannot be drawn, so the resource is decoded into a new
                        // bitmap and wrapped in a fresh drawable.
                        if(drawable.getBitmap().isRecycled()) {
                            final Bitmap bitmap = BitmapFactory.decodeResource(resourceContext.getResources(), identifier);
                            drawable = new BitmapDrawable(resourceContext.getResources(), bitmap);
                        }
                    }
                    else {
                        drawable = null;
                    }
                    rowStyle.image = drawable;
                    // Caching the found drawable lets a later lookup reuse it through the host's
                    // drawables map.
                    if(drawable != null)
                        ((LayoutManager)host).cacheDrawable(drawable, rowStyle.imageKey);
                }

                if(rowStyle.image != null) {
                    // Icon sizes are converted from pixels to dp by dividing by the screen density
                    // and truncating. For example, a 72 px wide bitmap at density 3.0 gives 24.
                    // The largest width and height across all styled images are kept.
                    if((int)(rowStyle.image.getBitmap().getWidth() / Resources.getSystem().getDisplayMetrics().density) > maxIconWidth)
                        maxIconWidth = (int)(rowStyle.image.getBitmap().getWidth() / Resources.getSystem().getDisplayMetrics().density);

                    if((int)(rowStyle.image.getBitmap().getHeight() / Resources.getSystem().getDisplayMetrics().density) > maxIconHeight)
                        maxIconHeight = (int)(rowStyle.image.getBitmap().getHeight() / Resources.getSystem().getDisplayMetrics().density);
                }
            }

            styles.put(rowStyle.name, rowStyle);
        }

        // Only "multi" changes the layout. It adds a leading check-box column that has no "col"
        // node of its own.
        final String selectionMode = XmlUtils.getAttrOrDefault(node, "selmode", "row");
        savedScrollY = XmlUtils.getIntAttr(node, "scrolly", 0);
        savedScrollX = XmlUtils.getIntAttr(node, "scrollx", 0);

        // The check-box column is added before any col node is read, so it always sits at index 0,
        // which the row parsing below relies on.
        if(selectionMode.equals("multi")) {
            ColumnDef columnMulti = new ColumnDef();
            columnMulti.isCheckBox = true;
            columns.add(columnMulti);
        }

        showFilter = XmlUtils.getBooleanAttr(node, "showfilter", false);
        userSort = XmlUtils.getBooleanAttr(node, "usrsort", false);

        // The header bar is inflated only when filtering or sorting is on. Each part's visibility
        // follows its own flag, so a grid with only usrsort hides all the filter views.
        if(showFilter || userSort) {
            final int filterVisibility = showFilter ? View.VISIBLE : View.GONE;
            final int sortVisibility = userSort ? View.VISIBLE : View.GONE;

            headerView = LayoutInflater.from(this.context).inflate(R.layout.grid_header_view, root, false);

            final View globalFilterLayout = headerView.findViewById(R.id.global_filter_container);
            globalFilterLayout.setVisibility(filterVisibility);

            filterButton = (ImageButton) headerView.findViewById(R.id.filter_button);
            filterButton.setVisibility(filterVisibility);

            sortButton = (ImageButton) headerView.findViewById(R.id.sort_button);
            sortButton.setVisibility(sortVisibility);

            final View sortLayout = headerView.findViewById(R.id.sort_button_layout);
            sortLayout.setVisibility(sortVisibility);

            filterContainer = (ViewGroup) headerView.findViewById(R.id.filter_container);
            filterContainer.setVisibility(filterVisibility);

            if(showFilter) {
                // filterMenu must exist before the col loop below, which adds one item to it per
                // filter view.
                filterMenu = new PopupMenu(this.context, filterButton);
                filterMenu.setOnMenuItemClickListener(new HeaderMenuListener(GridView2.this, 0));

                filterButton.setOnClickListener(new ActionClickListener(GridView2.this, 1));

                globalFilter = (EditText) headerView.findViewById(R.id.global_filter);
                // The global filter text is restored from the node's globalFilter attribute, the
                // same key that createFocusMap writes.
                globalFilter.setText(XmlUtils.getAttrOrDefault(node, "globalFilter", ""));
                globalFilter.addTextChangedListener(new TextChangeHandler(GridView2.this, 1));
                globalFilter.setOnEditorActionListener(new EditorActionHandler(GridView2.this, 1));

                clearButton = (ImageButton) headerView.findViewById(R.id.clear_button);
                clearButton.setOnClickListener(new ActionClickListener(GridView2.this, 2));
            }

            if(userSort) {
                // sortMenu is likewise filled by the col loop below.
                sortMenu = new PopupMenu(this.context, sortButton);
                sortMenu.setOnMenuItemClickListener(new HeaderMenuListener(GridView2.this, 1));
                sortButton.setOnClickListener(new ActionClickListener(GridView2.this, 0));
            }

            root.addView(headerView);
        }

        rows = new ArrayList();
        final NodeList childNodeList = node.getChildNodes();
        for(int i = 0; i < childNodeList.getLength(); i++) {
            final Node childNode = childNodeList.item(i);
            final String nodeType = childNode.getNodeName();

            if(nodeType.equals("col")) {
                final ColumnDef column = new ColumnDef(0);
                column.key = XmlUtils.getAttrOrDefault(childNode, "n", "");
                column.editable = XmlUtils.getBooleanAttr(childNode, "editable", false);
                column.typeName = XmlUtils.getAttrOrDefault(childNode, "type", "");
                // dec, width and height default to -1 when the attribute is absent.
                column.decimals = XmlUtils.getIntAttr(childNode, "dec", -1);
                column.width = XmlUtils.getIntAttr(childNode, "width", -1);
                // height holds the "height" attribute. setRows converts it with dpToPx to grow
                // rowHeight for image columns.
                column.height = XmlUtils.getIntAttr(childNode, "height", -1);
                final String filter = XmlUtils.getAttrOrDefault(childNode, "filter", "");
                final String caption = childNode.getTextContent();
                column.caption = caption;

                // Only System.Double columns get a format, built from the host's separators and
                // the column's decimals. System.Drawing.Image columns are marked so that setRows
                // loads their cells as images.
                if(column.typeName.equals("System.Double"))
                    column.format = new NumberParser(((LayoutManager)host).decimalSeparator, ((LayoutManager)host).groupingSeparator, column.decimals);
                else if(column.typeName.equals("System.Drawing.Image"))
                    column.isImage = true;

                columns.add(column);

                // Columns with a blank caption get neither a filter view nor a sort entry.
                if(showFilter && caption.trim().length() > 0) {
                    final NameValueTagView filterView = new NameValueTagView(this.context);
                    filterView.setName(column.key);
                    filterView.setValue(filter);
                    filterView.setCaption(caption);
                    filterView.setTag(column.key);
                    filterView.setOnClearListener(new GridScrollController(GridView2.this, 0));
                    filterView.setOnValueChangedListener(new GridScrollController(GridView2.this, 1));
                    filterView.setOnEnterPressedListener(new GridScrollController(GridView2.this, 2));
                    final Menu menu = filterMenu.getMenu();
                    filters.add(filterView);
                    // The item id is the filter's 1-based position in filters, so the third filter
                    // view gets id 3. Only filters with a restored value go into the container at
                    // start; the rest are reachable through the menu.
                    menu.add(0, filters.size(), filters.size(), filterView.getCaption());
                    if(filterView.getValue().length() > 0)
                        filterContainer.addView(filterView);
                }

                if(userSort && caption.trim().length() > 0) {
                    final Menu menuSort = sortMenu.getMenu();
                    // The sort item id is columns.size() after this column was added, which is its
                    // 1-based column position and counts the check-box column when present. With
                    // multi selection, the first col gets id 2.
                    menuSort.add(0, this.columns.size(), this.columns.size(), caption);
                }
            }
            else if(nodeType.equals("r")) {
                final RowData row = new RowData();
                row.values = new ArrayList();
                row.columns = columns;
                // rowIndex is the value that createFocusMap and onRowTapped send back. It is -1
                // when ind is absent, the same as the header row.
                row.rowIndex = XmlUtils.getIntAttr(childNode, "ind", -1);
                row.styleName = XmlUtils.getAttrOrDefault(childNode, "st", "");
                row.selected = XmlUtils.getBooleanAttr(childNode, "selr", false);
                XmlUtils.getIntAttr(childNode, "lvl", 0);
                int cellIdx = 0;

                // In multi mode the check-box column takes an empty value, so cellIdx starts at 1
                // and stays aligned with columns.
                if(columns != null && columns.size() > 0 && ((ColumnDef)columns.get(0)).isCheckBox) {
                    row.values.add("");
                    ++cellIdx;
                }

                final NodeList cellNodeList = childNode.getChildNodes();
                // Only c elements count as cells. Each one is matched to the column at cellIdx, so
                // a row's c elements must not outnumber the columns.
                for(int k = 0; k < cellNodeList.getLength(); k++) {
                    final Node cellNode = cellNodeList.item(k);
                    if(!cellNode.getNodeName().equals("c"))
                        continue;
                    String cellValue = cellNode.getTextContent().trim();

                    final NumberParser format = ((ColumnDef)columns.get(cellIdx)).format;
                    if(format != null) {
                        // Numeric text is parsed with the generic parser and rewritten with the
                        // column's format, so it shows the column's decimals and the host's
                        // separators.
                        final double parsed = numberFormatter.parse(cellValue);
                        cellValue = format.format.format(parsed);
                    }

                    if(row.style != null && row.style.image != null && ((ColumnDef)row.columns.get(k)).caption.length() == 0 && !((ColumnDef)row.columns.get(k)).isCheckBox && !((ColumnDef)row.columns.get(k)).isFiller) {
                        // the row's style is only assigned after its cells are read
                    }

                    row.values.add(cellValue);
                    ++cellIdx;
                }

                if(row.styleName.length() > 0) {
                    // An unknown style name leaves style null. iconWidth is written into the
                    // shared RowStyle, so every row using that style sees the same width.
                    row.style = (RowStyle)styles.get(row.styleName);
                    if(row.style != null && row.style.image != null)
                        row.style.iconWidth = maxIconWidth;
                }

                rows.add(row);
            }
        }

        // The header row's values are the column captions, one per column, in column order.
        final RowData headerRow = new RowData();
        headerRow.values = new ArrayList();
        headerRow.rowIndex = -1;
        headerRow.columns = columns;
        // fixed = true marks the header row. applyFilters always keeps it, and setRows
        // loads no images for it.
        headerRow.fixed = true;

        for(int k = 0; k < headerRow.columns.size(); k++) {
            final ColumnDef col = (ColumnDef)headerRow.columns.get(k);
            headerRow.values.add(col.caption);
        }

        // The header gets a RowStyle only when some style has an image. Its iconWidth carries the
        // same icon width as styled rows.
        if(maxIconWidth != 0 || maxIconHeight != 0) {
            headerRow.style = new RowStyle();
            headerRow.style.iconWidth = maxIconWidth;
        }

        // Inserting at index 0 keeps the header first. setRows relies on this when it sizes
        // columnWidths and sets the header data from rows.get(0).
        rows.add(0, headerRow);

        if(rows != null && rows.size() > 0) {
            for(int k = 0; k < rows.size(); k++) {
                final RowData row = (RowData)rows.get(k);

                // Done once only. columns is the shared columns list, so this trailing filler column
                // extends every row, and filtering stops scanning at it.
                if(k == 0) {
                    final ColumnDef filler = new ColumnDef();
                    filler.isFiller = true;
                    row.columns.add(filler);
                }

                // Every row, the header included, gets an empty value to match the trailing filler
                // column.
                row.values.add("");
            }
        }

        // The grid views are built only after all rows exist, and applyFilters and setRows below
        // depend on dataView being set.
        dataGridLayout = LayoutInflater.from(this.context).inflate(R.layout.datagrid_view, root, false);

        scrollViewHorizontal = (ClassicGridHorizontalScrollView) dataGridLayout.findViewById(R.id.hScrollView);
        scrollViewHorizontal.setScrollViewListener(new GridScrollController(this, 3));

        scrollViewVertical = (ClassicGridScrollView) dataGridLayout.findViewById(R.id.scrollView);
        scrollViewVertical.setScrollViewListener(new GridScrollController(this, 4));

        dataView = (ClassicGridDataView) dataGridLayout.findViewById(R.id.custom_datagridview);
        // dataView keeps back-references to this grid and to the host. setRows later casts
        // clientHelper to LayoutManager for image loading.
        dataView.gridView = this;
        dataView.clientHelper = host2;

        headerDataView = (ClassicGridHeaderView) dataGridLayout.findViewById(R.id.headerView);

        root.addView(dataGridLayout);

        // With filters on, the restored filter values are applied at once. Otherwise all rows go
        // to the view unfiltered.
        if(showFilter)
            applyFilters();
        else
            setRows(rows);
    }

    @Override
    public final TreeMap createFocusMap() {
        // Only state that is set or has changed goes into the map, and an empty map is returned as
        // null.
        final TreeMap map = new TreeMap();
        if(globalFilter != null && globalFilter.getText().length() > 0)
            map.put("globalFilter", globalFilter.getText().toString());

        // The scroll views move the data view, which itself never scrolls.
        int newScrollX = scrollViewHorizontal.getScrollX();
        if(savedScrollX != newScrollX)
            map.put("scrollx", Integer.toString(newScrollX));

        int newScrollY = scrollViewVertical.getScrollY();
        if(savedScrollY != newScrollY)
            map.put("scrolly", Integer.toString(newScrollY));

        final StringBuilder selectedRows = new StringBuilder();

        // Row indexes are joined with commas, so selected rows 3 and 7 give "3,7".
        for(RowData row : dataView.getRows()) {
            if(row.selected) {
                if(selectedRows.length() != 0)
                    selectedRows.append(",");
                selectedRows.append(row.rowIndex);
            }
        }

        if(selectedRows.length() > 0) {
            // A lone -1 (the header's index, or a row without ind) is not sent. A -1 inside a
            // longer list is sent unchanged.
            if(!selectedRows.toString().equals("-1"))
                map.put("selr", selectedRows.toString());
        }

        if(showFilter) {
            for(Object aFilter1 : filters) {
                final NameValueTagView filter = (NameValueTagView)aFilter1;
                if(filter.getValue().length() > 0) {
                    // Each active filter is sent under its column key followed by "filter", so
                    // column city gives the key cityfilter.
                    final String key = filter.getName() + "filter";
                    map.put(key, filter.getValue());
                }
            }
        }

        //if we have pending edits (row edits)
        if(pendingEdits != null && pendingEdits.size() > 0) {
            //loop thru and build on focus map
            for(Object o : pendingEdits.entrySet()) {
                // Keys are ColumnDef objects, and each edit is sent as editCol_ followed by the
                // column key.
                Map.Entry entry = (Map.Entry) o;
                //add edit as string name + col.key
                map.put("editCol_" + ((ColumnDef)entry.getKey()).key, (String) entry.getValue());
            }
            //clear map
            pendingEdits = null;
        }

        return map.size() > 0 ? map : null;
    }

    @Override
    public final int getMinWidth() {
        // The size limits are fixed constants and do not depend on the grid's content.
        return 10;
    }

    @Override
    public final int getMinHeight() {
        return 10;
    }

    @Override
    public final int getMaxWidth() {
        return 20000;
    }

    @Override
    public final int getMaxHeight() {
        return 20000;
    }

    public final void onRowTapped(RowData row) {
        // The header's -1 index is sent as 0, and a null row sends a null index.
        String newInd = row == null ? null : Integer.toString(row.rowIndex);
        if("-1".equals(newInd)) //if we have a -1 value, then change it to zero
            newInd = "0";

        //update the passed in row
        if(row != null)
            row.selected = true;

        // Tapping always marks the row selected, but the click event is dispatched only when this
        // preference is on. The preference defaults to true.
        final GridSettings settings = new GridSettings(context3);
        final boolean callBack = settings.getBoolean("preferences_action_on_tap_value", true);
        if(callBack)
            ((LayoutManager)host).dispatchEvent(style.name, "click", newInd);
    }


    @Override
    public final boolean isExpanded() {
        // The grid never reports itself as expanded and always reports itself as visible.
        return false;
    }

    @Override
    public final View getView() {
        // root holds the optional header bar above the grid layout.
        return root;
    }

    @Override
    public final boolean isVisible() {
        return true;
    }

    /***
     * Filters the rows by the global filter and the column filters; the fixed header row is always kept.
     */
    public final void applyFilters() {
        //reset our filter rows
        filteredRows = new ArrayList();

        //make a collection of filters that have a value ( value length > 0 )
        final ArrayList filtersToProcess = new ArrayList();

        // Requires globalFilter to exist, which means showfilter was set. Matching is a
        // case-insensitive substring test.
        final String globalFilterValue = globalFilter.getText().toString().toLowerCase();

        // Only filter views with a non-empty value take part.
        for(int k = 0; k < filters.size(); k++) {
            final NameValueTagView filterView = (NameValueTagView)filters.get(k);
            if(!filterView.getValue().isEmpty())
                filtersToProcess.add(filterView);
        }

        for(int i = 0; i < rows.size(); i++) {
            final RowData row = (RowData)rows.get(i);
            // found starts true, so a row passes when no filter is active.
            boolean found = true;

            //don't perform any filtering on a fixed row
            boolean fixedRow = row.fixed;

            if(!fixedRow) {
                // The global filter passes a row if any data cell contains it. The leading
                // check-box column is skipped, and the trailing filler column ends the scan.
                if(!globalFilterValue.isEmpty()) {
                    found = false;

                    for(int k = 0; k < row.columns.size(); k++) {
                        final ColumnDef column = (ColumnDef)row.columns.get(k);
                        final String cellValue = ((String)row.values.get(k)).toLowerCase();

                        if(column.isCheckBox)
                            continue;
                        if(column.isFiller)
                            break;

                        if(!globalFilterValue.isEmpty() && cellValue.contains(globalFilterValue)) {
                            found = true;
                            break;
                        }
                    }
                }

                // A row must pass the global filter and every column filter; it fails as soon as
                // any filter's column cell lacks that filter's value. A filter whose key matches
                // no column has no effect. For example, filters city=ber and qty=5 keep a row with
                // Berlin and 15 but drop one with Berlin and 7.
                if(filtersToProcess.size() > 0) {
                    for(int k = 0; k < row.columns.size(); k++) {
                        final ColumnDef column = (ColumnDef)row.columns.get(k);
                        final String cellValue = ((String)row.values.get(k)).toLowerCase();

                        if(column.isCheckBox)
                            continue;
                        if(column.isFiller)
                            break;

                        for(int m = 0; m < filtersToProcess.size(); m++) {
                            final NameValueTagView view = (NameValueTagView)filtersToProcess.get(m);
                            final String searchValue = view.getValue().toLowerCase();
                            final String searchColumn = view.getName();

                            if(column.key.equals(searchColumn) && !cellValue.contains(searchValue)) {
                                found = false;
                                break;
                            }
                        }

                        if(!found)
                            break;
                    }
                }

                //end test for filter
                if(found)
                    filteredRows.add(row);
            }
            else {
                //this is a fixed row just add to filter
                filteredRows.add(row);
            }
        }

        // setRows replaces the view's row list with filteredRows, while rows itself is left
        // unchanged.
        setRows(filteredRows);
        dataView.invalidate();
    }

    public final void setRows(ArrayList rows) {
        // This method is also called with the unfiltered list. Either way the first element must
        // be the header row, because column widths and header data come from it.
        dataView.rows = rows;
        dataView.hasHeaderRow = true;
        dataView.scrollController = dataListener;
        if(rows != null && rows.size() > 0) {
            //Init view data
            for(int k = 0; k < dataView.rows.size(); k++) {
                RowData row = (RowData)dataView.rows.get(k);
                for(int i = 0; i < row.columns.size(); i++) {
                    final ColumnDef col = (ColumnDef)row.columns.get(i);

                    // Image cells in data rows raise rowHeight to the tallest image column height
                    // in pixels. rowHeight is never lowered here.
                    if(col.isImage && !row.fixed) {
                        final int newHeight = XmlUtils.dpToPx(col.height);

                        if(newHeight != 0 && dataView.rowHeight < newHeight) {
                            dataView.rowHeight = newHeight;
                        }

                        // The cell text is used as an image reference, sized with the column's
                        // width and height. It is loaded through the view's image cache with the
                        // host's token and connection parameters.
                        final String value = XmlUtils.addSizeParams((String)row.values.get(i), col.width, col.height);
                        final LayoutManager layoutManager = (LayoutManager)dataView.clientHelper;
                        dataView.imageCache.load(dataView, value, layoutManager.token, layoutManager.connectionParams);
                    }
                }
            }

            // One zero width is added per header value, the filler included, so three data columns
            // plus the filler give four entries.
            dataView.columnWidths.clear();
            for(int k = 0; k < ((RowData)dataView.rows.get(0)).values.size(); k++) dataView.columnWidths.add(0);
            // Each row takes rowHeight plus padding above and below. For example, 11 rows with
            // rowHeight 40 and cellPadding 4 give 11 * 48 = 528.
            dataView.screenHeight = dataView.rows.size() * (dataView.rowHeight + 2 * dataView.cellPadding);

            //Init screen height and width
            int virtualHeight = dataView.getHeight();
            // Before layout the view's height is 0, so the display height is used in its place.
            if(virtualHeight == 0) virtualHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
            // Content width is measured only over the rows that fit on one screen. A 960 px height
            // with 48 px rows fits 20, which is then capped at the 11 rows present.
            final int screenRowCount = Math.min(virtualHeight / (dataView.rowHeight + 2 * dataView.cellPadding), dataView.rows.size());
            dataView.screenWidth = dataView.computeContentWidth(screenRowCount);
            dataListener.setHeaderData((RowData)dataView.rows.get(0), dataView.columnWidths);
            dataView.invalidate();
            new BackgroundTask(dataView).execute(new Void[0]);
        }
    }

    @Override
    public final void onSuccess(TransferResult transferResult) {
        for(Object o : styles.values()) {
            final RowStyle rowStyle = (RowStyle) o;
            // The transfer's message is compared with each style's image key, ignoring case. Every
            // matching style gets the new drawable, which is then cached under the message.
            if(rowStyle.imageKey.equalsIgnoreCase(transferResult.message)) {
                rowStyle.image = FormUtils.toDrawable(context.getResources(), transferResult);
                ((LayoutManager)host).cacheDrawable(rowStyle.image, transferResult.message);
            }
        }
    }

    @Override
    public final void onFailure(TransferResult transferResult) {
        // A missing file leaves the cache as it is. Any other error stores a null drawable under
        // the key.
        if(!(transferResult.error instanceof FileNotFoundException))
            ((LayoutManager)host).cacheDrawable(null, transferResult.message);
    }
}
