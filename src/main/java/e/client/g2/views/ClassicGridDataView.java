/*
 * Custom Android view that paints a data grid's rows onto a canvas and turns touches into press,
 * select, tap and long-press actions on those rows. onDraw reads the scroll offsets from
 * scrollController and passes them to drawRows, which works out the first visible column and row,
 * paints each visible cell and records each drawn row's vertical bounds. The touch handler maps a
 * y position back to a RowData through rowAt on those recorded bounds, so hit testing depends on
 * the most recent draw. computeContentWidth grows columnWidths from row content, and a filler
 * column is stretched by adjustLastColumnWidth. Image load callbacks cache the bitmap or a
 * placeholder and schedule a redraw.
 */
package e.client.g2.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import app.image.ResourceManager;

import com.consafelogistics.x2client.R;

import app.log.FileLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import app.model.ClientHelper;
import app.model.ImageListener;

import app.settings2.SettingsStore;
import app.settings2.GridSettings;

import app.grid.GridScrollController;
import app.grid.GridView2;
import app.grid.ColumnDef;
import app.grid.RowData;
import app.grid.RowEditDialog;

import app.layout.LayoutManager;
import app.layout.XmlUtils;

/**
 * Draws the grid rows straight onto the canvas. columnWidths holds one content width per column, and rowTops/rowBottoms
 * hold the top and bottom y of each row drawn last, for hit testing. Loaded or failed images
 * trigger a redraw.
 */
public class ClassicGridDataView extends View implements ImageListener {
    /**
     * Owner grid: taps are reported to it and long presses build the edit dialog from its context
     * and helper.
     */
    public GridView2 gridView;
    public ClientHelper clientHelper;
    /**
     * Used only by rowAt to turn a position among drawn rows into an index in rows; it is not
     * updated here.
     */
    public int verticalOffset;
    // True when the first row holds the column headers
    public boolean hasHeaderRow;
    /**
     * Set on ACTION_DOWN and read on ACTION_UP to tell a long press from a tap.
     */
    public long pressTime;
    public int cellPadding;
    /**
     * Zero or less turns text truncation off in both measuring and drawing.
     */
    public int maxTextLength;
    public float defaultFontSize;
    public float headerFontSize;
    public ArrayList<RowData> rows;
    /**
     * Holds content widths without padding; each column is painted 2 * cellPadding wider.
     */
    public final ArrayList<Integer> columnWidths;
    /**
     * Content height of a row; a painted row is rowHeight + 2 * cellPadding tall.
     */
    public int rowHeight;
    public final Paint selectedPaint;
    public final Paint pressedPaint;
    public final Paint textPaint;
    public final Paint borderPaint;
    public GridScrollController scrollController;
    public final ArrayList<Integer> rowTops;
    public final ArrayList<Integer> rowBottoms;
    /**
     * URIs whose load failed, so drawRows draws the placeholder when the bitmap cache has no entry
     * for them.
     */
    public final ArrayList<String> failedUris;
    public final Context context;
    public final ResourceManager imageCache;
    public final int selectedColor;
    public final int pressedColor;
    public final int textColor;
    public final int borderColor;
    /**
     * Line height of the default font (bottom - top + leading), used to place the text baseline in
     * a cell.
     */
    public final int textHeight;
    public final Bitmap checkedBitmap;
    public final Bitmap uncheckedBitmap;
    /**
     * Measured size of this view; screenWidth only grows, and screenHeight stays at the display
     * height read in the constructor.
     */
    public int screenWidth, screenHeight;
    /**
     * Width of the display at construction, used as the target width when a filler column is
     * stretched.
     */
    public final int initScreenWidth;

    /**
     * The context must be an Activity, because it is cast to one to read the display metrics, and
     * any other context throws ClassCastException.
     */
    public ClassicGridDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cellPadding = 0;
        maxTextLength = 0;
        defaultFontSize = 0;
        headerFontSize = 0;
        rows = null;
        columnWidths = new ArrayList<>();
        rowHeight = 0;
        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scrollController = null;
        rowTops = new ArrayList<>();
        rowBottoms = new ArrayList<>();
        failedUris = new ArrayList<>();
        this.context = context;
        imageCache = new ResourceManager();
        cellPadding = getResources().getDimensionPixelSize(R.dimen.datagridview_item_padding);
        defaultFontSize = getResources().getDimension(R.dimen.datagridview_default_font_size);
        headerFontSize = getResources().getDimension(R.dimen.datagridview_header_font_size);
        maxTextLength = getResources().getInteger(R.integer.datagridview_text_max_length);
        selectedColor = getResources().getColor(R.color.gridRowSelected);
        pressedColor = getResources().getColor(R.color.gridRowPressed);
        textColor = getResources().getColor(R.color.gridText);
        borderColor = getResources().getColor(R.color.gridBorder);
        SettingsStore sf = new GridSettings(context);
        selectedPaint.setColor(selectedColor);
        selectedPaint.setStyle(Paint.Style.FILL);
        pressedPaint.setColor(pressedColor);
        pressedPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(defaultFontSize);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Taken after setTextSize so the metrics belong to the default font size rather than the
        // paint's initial size.
        textHeight = Math.round(fontMetrics.bottom - fontMetrics.top + fontMetrics.leading);
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);

        checkedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.checkbox_checked_24);
        uncheckedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.checkbox_unchecked_24);

        String ms = "Measure height with this text";
        Rect bounds = new Rect();
        // Only the first four characters of the sample are measured, so rowHeight starts as the
        // glyph height of that substring.
        textPaint.getTextBounds(ms, 0, 4, bounds);
        rowHeight = bounds.height();
        // The stored row-height setting acts as a floor, so rows never get shorter than it even
        // when the font is small.
        int minRowHeight = sf.getInt(100, "preferences_appearance_grid_row_height");
        if (rowHeight < minRowHeight)
            rowHeight = minRowHeight;

        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The local width and height shadow the fields, and they are copied into the fields and
        // into initScreenWidth.
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        initScreenWidth = screenWidth;

        failedUris.clear();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's specs are overridden: the width is at least the larger of screenWidth and
        // the last laid-out width, and the height is always screenHeight.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (screenWidth < getWidth())
            screenWidth = getWidth();
        setMeasuredDimension(screenWidth, screenHeight);
    }

    /**
     * rowCount rows are scanned and must not exceed rows.size(). columnWidths must already hold an entry for every
     * column, or get() throws. Widths only ever grow. Example: widths 100 and 50 with padding 8 return
     * 116 + 66 = 182.
     */
    public final int computeContentWidth(int rowCount) {
        if (rows != null && rows.size() > 0) {
            int w = 0;
            int wS = 0;
            // Only the first scanned row (index 0) is measured with the header font size, and all
            // later rows use textPaint.
            boolean headerMeasured = false;
            for (int row = 0; row < rowCount; row++) {
                RowData rw = rows.get(row);
                if (!headerMeasured) {
                    // Get widths for the header
                    for (int r = 0; r < rw.values.size(); r++) {
                        String meas = rw.values.get(r).trim();
                        // A new Paint is built for each header cell so that textPaint keeps the
                        // default font size.
                        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                        p.setTextSize(headerFontSize);
                        wS = measureTextWidth(meas, p);
                        if (columnWidths.get(r) < wS)
                            columnWidths.set(r, wS);
                    }
                    headerMeasured = true;
                }

                for (int is = 0; is < rw.values.size(); is++) {
                    String meas = rw.values.get(is).trim();
                    ColumnDef column = rw.columns.get(is);
                    // A filler column is not measured: it triggers a recalculation of the last
                    // column's width instead.
                    if (column.isFiller)
                        adjustLastColumnWidth();
                    else if (column.isCheckBox) {
                        // Checkbox columns get at least 32 dp, whatever their content.
                        if (columnWidths.get(is) < XmlUtils.dpToPx(0x20))
                            columnWidths.set(is, XmlUtils.dpToPx(0x20));
                    } else {
                        if (column.isImage) {
                            // Image columns reserve their declared width in dp and ignore the URI
                            // text.
                            int width = XmlUtils.dpToPx(column.width);
                            if (columnWidths.get(is) < width)
                                columnWidths.set(is, width);
                        } else if (rw.style != null && rw.style.image != null && meas.isEmpty()) {
                            // iconWidth is the image width in dp, with 32 dp as the floor.
                            int itemWidth = (rw.style.iconWidth >= 0x20 ? rw.style.iconWidth : 0x20);
                            itemWidth = XmlUtils.dpToPx(itemWidth);
                            if (columnWidths.get(is) < itemWidth)
                                columnWidths.set(is, itemWidth);
                        } else {
                            wS = measureTextWidth(meas, textPaint);
                            if (columnWidths.get(is) < wS)
                                columnWidths.set(is, wS);
                        }
                    }
                }
            }

            // Every column counts here, including any that the scanned rows did not touch, and
            // each gets both sides of padding.
            for (int i = 0; i < columnWidths.size(); i++) {
                w += cellPadding * 2 + columnWidths.get(i);
            }
            return w;
        } else
            return 0;
    }

    /**
     * Returns 0 for null or empty text. Longer text is cut only when it exceeds maxTextLength plus
     * 3; for example, with maxTextLength 20 a 23-character string is measured whole, but a
     * 24-character string is measured as its first 20 characters plus "...".
     */
    public final int measureTextWidth(String text, Paint paint) {
        int width = 0;
        String ellipsis = "...";
        if (!TextUtils.isEmpty(text)) {
            if (maxTextLength > 0 && text.length() > (maxTextLength + ellipsis.length()))
                text = text.substring(0, maxTextLength) + ellipsis;
            width = (int) paint.measureText(text);
        }
        return width;
    }

    /**
     * hO and vO are the horizontal and vertical scroll offsets in pixels; rows and the parent view
     * must be non-null.
     */
    public final void drawRows(Canvas c, int hO, int vO) {
        int totalRowHeight = rowHeight + cellPadding * 2;
        if (vO < 0)
            vO = 0;

        // The total offset of the visible top line
        int centeredTopLine = vO - vO % totalRowHeight;
        if (centeredTopLine < 0)
            centeredTopLine = 0;

        // Get the column that is visible first
        Pair<Integer, Integer> mVal = new Pair(0, 0);

        // Walks the padded column edges until one passes hO; mVal becomes (offset into that
        // column, column index), and an edge exactly at hO starts at the next column with offset
        // 0. Example: widths 100 and 50, padding 8, give edges 116 and 182, so hO 130 yields (14,
        // 1).
        int visRowHeightOff = 0;
        for (int i = 0; i < columnWidths.size(); i++) {
            int itemWidth = columnWidths.get(i);
            int rightMostEdge = visRowHeightOff + itemWidth + cellPadding * 2;
            if (rightMostEdge > hO) {
                mVal = new Pair<>(hO - visRowHeightOff, i);
                break;
            } else if (rightMostEdge == hO) {
                mVal = new Pair<>(0, i + 1);
                break;
            }
            visRowHeightOff = rightMostEdge;
        }

        // Get the column offset where to start drawing
        int vRowStartOff = hO - mVal.first;
        if (vRowStartOff < 0)
            vRowStartOff = 0;

        // Get where the rows need to start drawing
        int startRow;
        // The first branch only applies inside the first row, where it gives -1, which is then
        // clamped to 0; so for vO 95 and rows 40 px tall, startRow is 2.
        if (vO % totalRowHeight != 0 && vO < totalRowHeight)
            startRow = vO / totalRowHeight - 1;
        else
            startRow = vO / totalRowHeight;
        if (startRow < 0)
            startRow = 0;
        // With a header row, rows index 0 is skipped, so data rows start one further down.
        if (hasHeaderRow)
            startRow++;

        View vi = (View) getParent();
        int pHeight = vi.getHeight();

        // Get how many rows to draw
        int cC = pHeight % totalRowHeight; // Non-zero if a row is only partly visible
        // rCount is an exclusive end index into rows: the number of whole rows that fit in the
        // parent, plus startRow, plus 2 when a row is cut off. For example, a 500 px parent with
        // 40 px rows gives 12 rows plus 2, because the remainder is 20.
        int rCount = pHeight / totalRowHeight + startRow;
        if (cC != 0)
            rCount += 2;
        if (rCount > rows.size())
            rCount = rows.size();

        // Bounds are rebuilt on every pass, so rowAt only ever sees rows from the most recent
        // draw.
        rowTops.clear();
        rowBottoms.clear();

        // Row variables
        int rowStartY = centeredTopLine;

        // For each row
        for (int i = startRow; i < rCount; i++) {
            // Item variables
            int itemWidth = vRowStartOff;

            rowTops.add(rowStartY);

            RowData rw = rows.get(i);

            for (int j = mVal.second; j < rw.values.size(); j++) {
                // ix equals hO, so the test below stops the row once a cell's left edge is at or
                // past the right edge of the visible display width.
                int ix = mVal.first + vRowStartOff;
                DisplayMetrics dm = new DisplayMetrics();
                ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
                int screenWidth = dm.widthPixels;

                if (itemWidth + columnWidths.get(j) + cellPadding * 2 > ix + screenWidth && itemWidth >= ix + screenWidth)
                    break;
                String value = rw.values.get(j).trim();
                ColumnDef column = rw.columns.get(j);

                // Stretch the last column to the screen width
                if (column.isFiller) {
                    // When the content widths, without padding, already exceed the initial screen
                    // width, the rest of this row is not drawn; otherwise the last column is
                    // stretched to fill the screen.
                    int sm = XmlUtils.sumIntegers(columnWidths);
                    if (initScreenWidth < sm)
                        break;
                    adjustLastColumnWidth();
                }

                // Check if the row is selected
                if (rw.selected) {
                    c.drawRect(itemWidth, rowStartY, itemWidth + columnWidths.get(j) + cellPadding * 2,
                            rowStartY + rowHeight + cellPadding * 2, selectedPaint);
                } else if (rw.pressed) {
                    c.drawRect(itemWidth, rowStartY, itemWidth + columnWidths.get(j) + cellPadding * 2,
                            rowStartY + rowHeight + cellPadding * 2, pressedPaint);
                } else {
                    if (rw.style != null && rw.style.backgroundColor != 0) {
                        Paint backgroundPaint = new Paint();
                        backgroundPaint.setColor(rw.style.backgroundColor);
                        c.drawRect(itemWidth, rowStartY, itemWidth + columnWidths.get(j) + cellPadding * 2,
                            rowStartY + rowHeight + cellPadding * 2, backgroundPaint);
                    }
                }

                // Draw cell borders
                c.drawRect(itemWidth, rowStartY, itemWidth + columnWidths.get(j) + cellPadding * 2,
                        rowStartY + rowHeight + cellPadding * 2, borderPaint);

                Paint bitmapPaint = new Paint();

                // Only a checkbox column at index 0 shows the row's selection state. The box is
                // centred in the content width and the padded height, and Math.max stops a bitmap
                // larger than the cell from getting a negative offset; for example, width 64 and a
                // 24 px bitmap give pLeft 20.
                if (j == 0 && column.isCheckBox) {
                    int pLeft, pTop;
                    Bitmap box;
                    if (rw.selected) {
                        pLeft = Math.max(0, (columnWidths.get(j) - checkedBitmap.getWidth()) / 2);
                        pTop = Math.max(0, (rowHeight + cellPadding * 2 - checkedBitmap.getHeight()) / 2);
                        box = checkedBitmap;
                    } else {
                        pLeft = Math.max(0, (columnWidths.get(j) - uncheckedBitmap.getWidth()) / 2);
                        pTop = Math.max(0, (rowHeight + cellPadding * 2 - uncheckedBitmap.getHeight()) / 2);
                        box = uncheckedBitmap;
                    }
                    c.drawBitmap(box, itemWidth + pLeft + cellPadding, rowStartY + pTop, bitmapPaint);
                }
                else if (column.isImage)
                {
                    // The cache key includes the column's size parameters, so it must match the
                    // URI under which the loaded bitmap was stored. When the key is neither cached
                    // nor in failedUris, nothing is drawn in this cell.
                    String uri = XmlUtils.addSizeParams(value, column.width, column.height);
                    Bitmap bitmap = ResourceManager.cache.get(uri);
                    if (bitmap != null)
                    {
                        int pTop = Math.max(0,  (rowHeight + cellPadding * 2 - bitmap.getHeight()) / 2);
                        c.drawBitmap(bitmap, itemWidth + cellPadding, rowStartY + pTop, bitmapPaint);
                    }
                    else if (failedUris.size() > 0 && failedUris.contains(uri))
                    {
                        // This logs on every draw pass that reaches a failed URI, not only once.
                        FileLog.error("ClassicGridDataView", "The resource " + uri + " failed to load.");
                        BitmapDrawable drawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.nocamera);
                        if (drawable != null)
                        {
                            int pTop = Math.max(0,  (rowHeight + cellPadding * 2 - drawable.getBitmap().getHeight()) / 2);
                            c.drawBitmap(drawable.getBitmap(), itemWidth + cellPadding, rowStartY + pTop, bitmapPaint);
                        }
                        else
                        FileLog.error("ClassicGridDataView", "The image resource nocamera could not be found.");
                    }
                } else {
                    if (column.typeName != null && column.typeName.equals("System.Boolean")) {
                        int pLeft, pTop;
                        Bitmap box;
                        Paint imagePaint = new Paint();
                        // A boolean cell is checked for "true" in any letter case or "1"; every
                        // other value, including an empty one, shows the unchecked box.
                        if (value.toLowerCase().equals("true") || value.equals("1")) {
                            pLeft = Math.max(0, (columnWidths.get(j) - checkedBitmap.getWidth()) / 2);
                            pTop = Math.max(0, (rowHeight + cellPadding * 2 - checkedBitmap.getHeight()) / 2);
                            box = checkedBitmap;
                        } else {
                            pLeft = Math.max(0, (columnWidths.get(j) - uncheckedBitmap.getWidth()) / 2);
                            pTop = Math.max(0, (rowHeight + cellPadding * 2 - uncheckedBitmap.getHeight()) / 2);
                            box = uncheckedBitmap;
                        }
                        c.drawBitmap(box, itemWidth + pLeft + cellPadding, rowStartY + pTop, imagePaint);
                    } else if (value != null && !value.isEmpty()) {
                        String txt = value;
                        // Drawn text is cut to maxTextLength - 3 characters plus "...", so its
                        // total length is maxTextLength.
                        if (maxTextLength > 0 && txt.length() > maxTextLength)
                            txt = txt.substring(0, maxTextLength - 3) + "...";

                        //Draw text
                        int itemHeight = rowHeight + textHeight;
                        // textPaint is shared by all cells, so its colour is reset whenever the row
                        // gives no colour.
                        if (rw.style != null && rw.style.textColor != 0)
                            textPaint.setColor(rw.style.textColor);
                        else
                            textPaint.setColor(textColor);

                        // The baseline sits at half of rowHeight + textHeight below the row top,
                        // plus two paddings; for example, rowHeight 100, textHeight 40 and padding
                        // 8 put it 86 px below the row top.
                        int y = Math.max(0, (itemHeight) / 2);
                        int x = 0;
                        if (column.typeName != null && (column.typeName.equals("System.Double") ||
                                column.typeName.equals("System.Int32"))) {
                            // Double and Int32 columns are right-aligned by shifting the text by
                            // the column width minus the text width.
                            x = columnWidths.get(j) - Math.round(textPaint.measureText(txt));
                        }
                        c.drawText(txt, itemWidth + x + cellPadding, rowStartY + y + cellPadding + cellPadding, textPaint);
                    }
                    else if (rw.style != null && rw.style.image != null &&
                            value.isEmpty() && !column.isFiller && !column.isCheckBox)
                    {
                        // A row style image fills empty ordinary cells. It is centred vertically
                        // in rowHeight alone, without the padding the other bitmaps use.
                        Paint imagePaint = new Paint();
                        Bitmap bmp = rw.style.image.getBitmap();
                        int pLeft = Math.max(0, (columnWidths.get(j) - bmp.getWidth()) / 2);
                        int pTop = Math.max(0, (rowHeight - bmp.getHeight()) / 2);
                        c.drawBitmap(bmp, itemWidth + pLeft + cellPadding, rowStartY + pTop, imagePaint);
                    }
                }
                // Move to the next column
                itemWidth += columnWidths.get(j) + cellPadding * 2;
            }
            rowStartY += rowHeight + cellPadding * 2;
            // The bottom is added after the advance, so rowTops and rowBottoms stay the same
            // length and each bottom equals the next row's top.
            rowBottoms.add(rowStartY);
        }

    }

    /**
     * Sets the last column so the total reaches initScreenWidth. Each earlier column counts its
     * width, twice cellPadding and 36 px more. Example: screen 1080, cellPadding = 8, widths 200 and 300 give w =
     * 604, so the last column becomes 476. The last column may shrink. Nothing changes if w is
     * already the screen width or more.
     */
    public final void adjustLastColumnWidth()
    {
        if (columnWidths == null || columnWidths.size() == 0)
            return;

        int w = 0;
        for (int i = 0; i < columnWidths.size() - 1; i++) {
            w += columnWidths.get(i) + cellPadding * 2;
            w += 36;
        }

        if (initScreenWidth <= w)
            return;
        columnWidths.set(columnWidths.size() - 1, initScreenWidth - w);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Do we display rows?
        if (rows != null && rows.size() > 0) {
            try {
                drawCells(canvas);
            } catch (IOException | InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    private void drawCells(Canvas canvas) throws IOException, InterruptedException, ExecutionException
    {
        // Both offsets come from scrollController on each draw; any checked exception is printed
        // by onDraw and that frame is left undrawn.
        int hO = scrollController.getHorizontalOffset();
        int vO = scrollController.syncVerticalOffset();
        drawRows(canvas, hO, vO);
    }

    /**
     * Searches only the rows from the last draw, with both bounds inclusive, so a y exactly on a
     * shared edge matches the upper row. The index adds the header shift and verticalOffset
     * divided by the padded row height; for example, verticalOffset 95, 40 px rows, a header and a
     * hit at i = 1 give rows.get(4). Returns null when no drawn row covers y.
     */
    public final RowData rowAt(float yPosition) {
        for (int i = 0; i < rowTops.size(); i++) {
            int x1 = rowTops.get(i);
            int x2 = rowBottoms.get(i);
            if (yPosition >= x1 && yPosition <= x2) {
                final int diff = x2 - x1;
                final int sOff = verticalOffset / diff;
                final int ii = hasHeaderRow ? i + 1 : i;
                return rows.get(ii + sOff);
            }
        }
        return null;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                // Every down resets the long-press timer, whether or not a row is hit.
                pressTime = System.currentTimeMillis();
                boolean disableChildren = false;
                float yPosition = event.getY();
                // rows must be non-null once touches arrive.
                for (RowData rw : rows) {
                    if (rw.pressed) {
                        disableChildren = true;
                        rw.pressed = false;
                    }
                }

                // When no row is under the finger and nothing was cleared, the redraw is skipped.
                RowData rw = rowAt(yPosition);
                if (rw != null && !rw.pressed)
                    rw.pressed = true;
                else if (!disableChildren) // Only refresh if necessary
                    return true;

                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
                long currentTime = System.currentTimeMillis();
                long diff = currentTime - pressTime;
                long longPressTimeout = ViewConfiguration.getLongPressTimeout();
                // A hold longer than the long-press timeout, measured from pressTime, opens the row edit
                // dialog.
                if (diff > longPressTimeout) {
                    float y = event.getY();
                    rw = rowAt(y);
                    if (rw != null) {
                        rw.pressed = false;
                        GridView2 gv = gridView;
                        RowEditDialog dialog = new RowEditDialog();
                        dialog.editors = new ArrayList<>();
                        Context context = gv.context;
                        dialog.context = context;
                        dialog.rowData = rw;
                        ClientHelper helper = gv.host2;
                        dialog.host = helper;
                        // Shared dialog layout values are created once
                        if (!RowEditDialog.layoutParamsReady) {
                            Resources resources = context.getResources();
                            RowEditDialog.labelMinWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0f, resources.getDisplayMetrics());
                            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, resources.getDisplayMetrics());
                            RowEditDialog.textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            RowEditDialog.textParams.setMargins(margin, margin, margin, margin);
                            RowEditDialog.labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            RowEditDialog.labelParams.setMargins(margin, margin, margin, margin);
                            RowEditDialog.rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            RowEditDialog.layoutParamsReady = true;
                        }
                        for (RowData rx : gv.dataView.getRows())
                            rx.selected = false;
                        rw.selected = true;
                        dialog.owner = new GridScrollController(gv, 5);
                        // The helper must be a LayoutManager, because it is cast to reach the
                        // activity's fragment manager.
                        dialog.show(((LayoutManager) helper).screenLayout.activity.getFragmentManager(), "dialog");
                        invalidate();
                    }
                } else {
                    // Find the tapped column
                    float x0 = event.getX();
                    float y0 = event.getY();

                    RowData rs = rowAt(y0);
                    if (rs != null) {
                        rs.pressed = false;

                        int w = 0;
                        ColumnDef column = null;
                        for (int i = 0; i < rs.values.size(); i++) {
                            int columnWidth = columnWidths.get(i);
                            int rightEdge = w + columnWidth + (cellPadding * 2);
                            if (x0 > w && x0 <= rightEdge) {
                                column = rs.columns.get(i);
                                break;
                            }
                            w = rightEdge;
                        }
                        if (column != null) {
                            // Tapping a checkbox column only toggles this row's selection. Any
                            // other column clears every selection and reports the row to the grid.
                            if (column.isCheckBox)
                                rs.selected = !rs.selected;
                            else {
                                for (RowData rx : rows)
                                    rx.selected = false;
                                gridView.onRowTapped(rs);
                            }
                        }
                        // Redraws even when no column matched, so the cleared pressed state shows.
                        invalidate();
                        return true;
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel only clears pressed flags and redraws if any were set; the returned true
                // keeps this view receiving the gesture's events.
                float yPos = event.getY();
                boolean disable = false;
                for (RowData rx : rows) {
                    if (rx.pressed) {
                        disable = true;
                        rx.pressed = false;
                    }
                }
                if (disable)
                    invalidate();
                break;
        }
        return true;
    }

    public List<RowData> getRows()
    {
        // Returns the same list the view draws and hit-tests, so changes made through it show on
        // the next draw.
        return rows;
    }

    @Override
    public final void onImageLoaded(Bitmap bitmap, String uri)
    {
        // Stores the bitmap under the URI, then invalidates so the next drawRows can paint the
        // image.
        imageCache.cacheBitmap(bitmap, uri);
        invalidate();
    }

    @Override
    public final void onLoadFailed(String uri)
    {
        FileLog.error("ClassicGridDataView", "The resource " + uri + " failed to load.");
        // The placeholder is cached under the failed URI, and the URI is added to failedUris so
        // drawRows draws the placeholder. When the placeholder is missing, the URI is only logged
        // and not recorded.
        BitmapDrawable d = (BitmapDrawable)context.getResources().getDrawable(R.drawable.nocamera);
        if (d != null) {
            imageCache.cacheBitmap(d.getBitmap(), uri);
            failedUris.add(uri);
            invalidate();
        }
        else
            FileLog.error("ClassicGridDataView", "The image resource nocamera could not be found.");
    }
}
