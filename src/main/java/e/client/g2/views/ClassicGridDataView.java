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
 * Draws the grid rows straight onto the canvas. bX holds one content width per column, and bbX/bX2
 * hold the top and bottom y of each row drawn last, for hit testing. Loaded or failed images
 * trigger a redraw.
 */
public class ClassicGridDataView extends View implements ImageListener {
    public GridView2 gridView;
    public ClientHelper clientHelper;
    public int verticalOffset;
    // True when the first row holds the column headers
    public boolean hasHeaderRow;
    public long pX;
    public int z; // cell padding
    public int maxTextLength;
    public float defaultFontSize;
    public float headerFontSize;
    public ArrayList<RowData> rd;
    public final ArrayList<Integer> bX;
    public int bbi;
    public final Paint bbp2;
    public final Paint bbp;
    public final Paint bbp3;
    public final Paint bbp5;
    public GridScrollController scrollController;
    public final ArrayList<Integer> bbX;
    public final ArrayList<Integer> bX2;
    public final ArrayList<String> failedUris;
    public final Context bbc;
    public final ResourceManager bbrm;
    public final int bbi3;
    public final int bbi4;
    public final int bbi5;
    public final int bbi6;
    public final int bbi2;
    public final Bitmap bb;
    public final Bitmap bb3;
    public int screenWidth, screenHeight;
    public final int initScreenWidth;

    public ClassicGridDataView(Context context, AttributeSet AttributeSet) {
        super(context, AttributeSet);
        z = 0;
        maxTextLength = 0;
        defaultFontSize = 0;
        headerFontSize = 0;
        rd = null;
        bX = new ArrayList<>();
        bbi = 0;
        bbp2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        bbp = new Paint(Paint.ANTI_ALIAS_FLAG);
        bbp3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        bbp5 = new Paint(Paint.ANTI_ALIAS_FLAG);
        scrollController = null;
        bbX = new ArrayList<>();
        bX2 = new ArrayList<>();
        failedUris = new ArrayList<>();
        bbc = context;
        bbrm = new ResourceManager();
        z = getResources().getDimensionPixelSize(R.dimen.datagridview_item_padding);
        defaultFontSize = getResources().getDimension(R.dimen.datagridview_default_font_size);
        headerFontSize = getResources().getDimension(R.dimen.datagridview_header_font_size);
        maxTextLength = getResources().getInteger(R.integer.datagridview_text_max_length);
        bbi3 = getResources().getColor(R.color.gridRowSelected);
        bbi4 = getResources().getColor(R.color.gridRowPressed);
        bbi5 = getResources().getColor(R.color.gridText);
        bbi6 = getResources().getColor(R.color.gridBorder);
        SettingsStore sf = new GridSettings(bbc);
        bbp2.setColor(bbi3);
        bbp2.setStyle(Paint.Style.FILL);
        bbp.setColor(bbi4);
        bbp.setStyle(Paint.Style.FILL);
        bbp3.setColor(bbi5);
        bbp3.setStyle(Paint.Style.FILL);
        bbp3.setTextSize(defaultFontSize);
        Paint.FontMetrics bbfm = bbp3.getFontMetrics();
        int tH = Math.round(bbfm.bottom - bbfm.top + bbfm.leading);
        bbi2 = tH;
        bbp5.setColor(bbi6);
        bbp5.setStyle(Paint.Style.STROKE);

        bb = BitmapFactory.decodeResource(getResources(), R.drawable.checkbox_checked_24);
        bb3 = BitmapFactory.decodeResource(getResources(), R.drawable.checkbox_unchecked_24);

        String ms = "Measure height with this text";
        Rect bounds = new Rect();
        // Only the first four characters are measured. The row height setting, 100 if unset,
        // overrides anything smaller.
        bbp3.getTextBounds(ms, 0, 4, bounds);
        int bh = bounds.height();
        bbi = bh;
        int rowHeight = sf.getInt(100, "preferences_appearance_grid_row_height");
        if (bbi < rowHeight)
            bbi = rowHeight;

        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) bbc).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        initScreenWidth = screenWidth;

        failedUris.clear();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured width never drops below the current width. The height is always the screen
        // height.
        if (screenWidth < getWidth())
            screenWidth = getWidth();
        setMeasuredDimension(screenWidth, screenHeight);
    }

    /**
     * dA rows are scanned and must not exceed rd.size(). bX must already hold an entry for every
     * column, or get() throws. Widths only ever grow. Example: widths 100 and 50 with z = 8 return
     * 116 + 66 = 182.
     */
    public final int computeContentWidth(int dA) {
        if (rd != null && rd.size() > 0) {
            int w = 0;
            int wS = 0;
            boolean v = false;
            for (int row = 0; row < dA; row++) {
                RowData rw = rd.get(row);
                // The first scanned row is measured at the header font size and again under the
                // column rules below. The larger width is kept.
                if (!v) {
                    // Get widths for the header
                    for (int r = 0; r < rw.values.size(); r++) {
                        String meas = rw.values.get(r).trim();
                        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                        p.setTextSize(headerFontSize);
                        wS = measureTextWidth(meas, p);
                        if (bX.get(r) < wS)
                            bX.set(r, wS);
                    }
                    v = true;
                }

                for (int is = 0; is < rw.values.size(); is++) {
                    String meas = rw.values.get(is).trim();
                    ColumnDef oB = rw.cells.get(is);
                    if (oB.bold)
                        adjustLastColumnWidth();
                    else if (oB.required) {
                        if (bX.get(is) < XmlUtils.dpToPx(0x20))
                            bX.set(is, XmlUtils.dpToPx(0x20));
                    } else {
                        if (oB.visible) {
                            int width = XmlUtils.dpToPx(oB.width);
                            if (bX.get(is) < width)
                                bX.set(is, width);
                        } else if (rw.cellImage != null && rw.cellImage.image != null && meas.isEmpty()) {
                            // gravity is read as the image width in dp, with 32 dp as the floor.
                            int itemWidth = (rw.cellImage.gravity >= 0x20 ? rw.cellImage.gravity : 0x20);
                            itemWidth = XmlUtils.dpToPx(itemWidth);
                            if (bX.get(is) < itemWidth)
                                bX.set(is, itemWidth);
                        } else {
                            wS = measureTextWidth(meas, bbp3);
                            if (bX.get(is) < wS)
                                bX.set(is, wS);
                        }
                    }
                }
            }

            for (int i = 0; i < bX.size(); i++) {
                w += z * 2 + bX.get(i);
            }
            return w;
        } else
            return 0;
    }

    /**
     * Null or empty text measures 0. With maxTextLength 20, text of up to 23 characters is
     * measured whole, and longer text as 20 characters plus "...".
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

    public final void drawRows(Canvas c, int hO, int vO) {
        int totalRowHeight = bbi + z * 2;
        if (vO < 0)
            vO = 0;

        // The total offset of the visible top line
        int centeredTopLine = vO - vO % totalRowHeight;
        if (centeredTopLine < 0)
            centeredTopLine = 0;

        // Get the column that is visible first
        Pair<Integer, Integer> mVal = new Pair(0, 0);

        int visRowHeightOff = 0;
        // Finds the first visible column. mVal holds the pixels of that column hidden to the left
        // and its index. If hO lands exactly on a right edge, drawing starts at the next column
        // with no hidden part.
        for (int i = 0; i < bX.size(); i++) {
            int itemWidth = bX.get(i);
            int rightMostEdge = visRowHeightOff + itemWidth + z * 2;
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
        int vRowStartOff = hO - (int) mVal.first;
        if (vRowStartOff < 0)
            vRowStartOff = 0;

        // Get where the rows need to start drawing
        int startRow;
        // Inside the first row this gives -1, which the clamp below turns into 0.
        if (vO % totalRowHeight != 0 && vO < totalRowHeight)
            startRow = vO / totalRowHeight - 1;
        else
            startRow = vO / totalRowHeight;
        if (startRow < 0)
            startRow = 0;
        // Row 0 is the header, so data rows start at 1.
        if (hasHeaderRow)
            startRow++;

        // The parent must be a View. Its height limits how many rows are drawn.
        View vi = (View) getParent();
        int pHeight = vi.getHeight();

        // Get how many rows to draw
        int cC = pHeight % totalRowHeight; // Non-zero if a row is only partly visible
        int rCount = pHeight / totalRowHeight + startRow;
        if (cC != 0)
            rCount += 2;
        if (rCount > rd.size())
            rCount = rd.size();

        // Rebuilt on every draw, index-aligned with the drawn rows, for rowAt.
        bbX.clear();
        bX2.clear();

        // Row variables
        int rowStartY = centeredTopLine;

        // For each row
        for (int i = startRow; i < rCount; i++) {
            // Item variables
            int itemWidth = vRowStartOff;

            bbX.add(rowStartY);

            RowData rw = rd.get(i);

            for (int j = (int) mVal.second; j < rw.values.size(); j++) {
                int ix = (int) mVal.first + vRowStartOff;
                DisplayMetrics dm = new DisplayMetrics();
                ((Activity) bbc).getWindowManager().getDefaultDisplay().getMetrics(dm);
                int screenWidth = dm.widthPixels;

                // ix equals hO, so this stops once a cell starts at or past the right edge of the
                // visible area.
                if (itemWidth + bX.get(j) + z * 2 > ix + screenWidth && itemWidth >= ix + screenWidth)
                    break;
                String s2 = rw.values.get(j).trim();
                ColumnDef oB = rw.cells.get(j);

                // Stretch the last column to the screen width
                if (oB.bold) {
                    int sm = XmlUtils.sumIntegers(bX);
                    if (initScreenWidth < sm)
                        break;
                    adjustLastColumnWidth();
                }

                // Check if the row is selected
                if (rw.selected) {
                    c.drawRect(itemWidth, rowStartY, itemWidth + bX.get(j) + z * 2,
                            rowStartY + bbi + z * 2, bbp2);
                } else if (rw.enabled) {
                    c.drawRect(itemWidth, rowStartY, itemWidth + bX.get(j) + z * 2,
                            rowStartY + bbi + z * 2, bbp);
                } else {
                    if (rw.cellImage != null && rw.cellImage.width != 0) {
                        Paint bbp4 = new Paint();
                        bbp4.setColor(rw.cellImage.width);
                        c.drawRect(itemWidth, rowStartY, itemWidth + bX.get(j) + z * 2,
                            rowStartY + bbi + z * 2, bbp4);
                    }
                }

                // Draw cell borders
                c.drawRect(itemWidth, rowStartY, itemWidth + bX.get(j) + z * 2,
                        rowStartY + bbi + z * 2, bbp5);

                Paint bbp4 = new Paint();

                if (j == 0 && oB.required) {
                    int pLeft, pTop;
                    Bitmap bF;
                    if (rw.selected) {
                        pLeft = Math.max(0, (bX.get(j) - bb.getWidth()) / 2);
                        pTop = Math.max(0, (bbi + z * 2 - bb.getHeight()) / 2);
                        bF = bb;
                    } else {
                        pLeft = Math.max(0, (bX.get(j) - bb3.getWidth()) / 2);
                        pTop = Math.max(0, (bbi + z * 2 - bb3.getHeight()) / 2);
                        bF = bb3;
                    }
                    c.drawBitmap(bF, itemWidth + pLeft + z, rowStartY + pTop, bbp4);
                }
                else if (oB.visible)
                {
                    // Drawn only once the bitmap is cached under this key. Until then the cell
                    // stays blank and a later invalidate redraws it.
                    String uri = XmlUtils.addSizeParams(s2, oB.width, oB.alignment);
                    Bitmap bitmap = (Bitmap) ResourceManager.cache.get(uri);
                    if (bitmap != null)
                    {
                        int pTop = Math.max(0,  (bbi + z * 2 - bitmap.getHeight()) / 2);
                        c.drawBitmap(bitmap, itemWidth + z, rowStartY + pTop, bbp4);
                    }
                    else if (failedUris.size() > 0 && failedUris.contains(uri))
                    {
                        FileLog.error("ClassicGridDataView", "The resource " + uri + " failed to load.");
                        BitmapDrawable drawable = (BitmapDrawable)bbc.getResources().getDrawable(R.drawable.nocamera);
                        if (drawable != null)
                        {
                            int pTop = Math.max(0,  (bbi + z * 2 - drawable.getBitmap().getHeight()) / 2);
                            c.drawBitmap(drawable.getBitmap(), itemWidth + z, rowStartY + pTop, bbp4);
                        }
                        else
                        FileLog.error("ClassicGridDataView", "The image resource nocamera could not be found.");
                    }
                } else {
                    // "true" in any case or "1" shows the checked box.
                    if (oB.typeName != null && oB.typeName.equals("System.Boolean")) {
                        int pLeft, pTop;
                        Bitmap bF;
                        Paint bbp6 = new Paint();
                        if (s2.toLowerCase().equals("true") || s2.equals("1")) {
                            pLeft = Math.max(0, (bX.get(j) - bb.getWidth()) / 2);
                            pTop = Math.max(0, (bbi + z * 2 - bb.getHeight()) / 2);
                            bF = bb;
                        } else {
                            pLeft = Math.max(0, (bX.get(j) - bb3.getWidth()) / 2);
                            pTop = Math.max(0, (bbi + z * 2 - bb3.getHeight()) / 2);
                            bF = bb3;
                        }
                        c.drawBitmap(bF, itemWidth + pLeft + z, rowStartY + pTop, bbp6);
                    } else if (s2 != null && !s2.isEmpty()) {
                        String txt = s2;
                        // Cuts to maxTextLength - 3 characters plus "..." so the result has
                        // exactly maxTextLength characters, e.g. 25 characters with a limit of 20
                        // become 17 + "...". A limit below 3 makes substring throw.
                        if (maxTextLength > 0 && txt.length() > maxTextLength)
                            txt = txt.substring(0, maxTextLength - 3) + "...";

                        //Draw text
                        int itemHeight = bbi + bbi2;
                        // bbp3 is shared by all cells, so its colour is reset whenever the row
                        // gives no colour.
                        if (rw.cellImage != null && rw.cellImage.height != 0)
                            bbp3.setColor(rw.cellImage.height);
                        else
                            bbp3.setColor(bbi5);

                        int y = (int) Math.max(0, (itemHeight) / 2);
                        int x = 0;
                        // Numeric columns are right-aligned inside the column width.
                        if (oB.typeName != null && (oB.typeName.equals("System.Double") ||
                                oB.typeName.equals("System.Int32"))) {
                            x = bX.get(j) - Math.round(bbp3.measureText(txt));
                        }
                        c.drawText(txt, itemWidth + x + z, rowStartY + y + z + z, bbp3);
                    }
                    else if (rw.cellImage != null && rw.cellImage.image != null &&
                            s2.isEmpty() && !oB.bold && !oB.required)
                    {
                        Paint bbp6 = new Paint();
                        Bitmap bmp = rw.cellImage.image.getBitmap();
                        int pLeft = Math.max(0, (bX.get(j) - bmp.getWidth()) / 2);
                        int pTop = Math.max(0, (bbi - bmp.getHeight()) / 2);
                        c.drawBitmap(bmp, itemWidth + pLeft + z, rowStartY + pTop, bbp6);
                    }
                }
                // Move to the next column
                itemWidth += bX.get(j) + z * 2;
            }
            rowStartY += bbi + z * 2;
            bX2.add(rowStartY);
        }

    }

    /**
     * Sets the last column so the total reaches initScreenWidth. Each earlier column counts its
     * width, 2z padding and 36 px more. Example: screen 1080, z = 8, widths 200 and 300 give w =
     * 604, so the last column becomes 476. The last column may shrink. Nothing changes if w is
     * already the screen width or more.
     */
    public final void adjustLastColumnWidth()
    {
        ArrayList<Integer> bX = this.bX;
        if (bX == null || bX.size() == 0)
            return;

        int w = 0;
        for (int i = 0; i < bX.size() - 1; i++) {
            w += bX.get(i) + z * 2;
            w += 36;
        }

        if (initScreenWidth <= w)
            return;
        bX.set(bX.size() - 1, initScreenWidth - w);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Do we display rows?
        if (rd != null && rd.size() > 0) {
            // A checked exception from the scroll controller is only printed, so that frame draws
            // no rows.
            try {
                drawCells(canvas);
            } catch (IOException | InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * scrollController must be set before the first draw that has rows, or this throws a
     * NullPointerException.
     */
    private void drawCells(Canvas canvas) throws IOException, InterruptedException, ExecutionException
    {
        int hO = scrollController.getHorizontalOffset();
        int vO = scrollController.syncVerticalOffset();
        drawRows(canvas, hO, vO);
    }

    /**
     * Maps a y position to a row using the bounds from the last draw. The bounds are inclusive, so
     * on a shared edge the upper row wins. Example: with rows 116 px high, verticalOffset 300 adds
     * 2 rows, plus 1 when a header row exists.
     */
    public final RowData rowAt(float yPosition) {
        for (int i = 0; i < bbX.size(); i++) {
            int x1 = bbX.get(i);
            int x2 = bX2.get(i);
            if (yPosition >= x1 && yPosition <= x2) {
                final int diff = x2 - x1;
                final int sOff = verticalOffset / diff;
                final int ii = hasHeaderRow ? i + 1 : i;
                return rd.get(ii + sOff);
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
            // Clears every pressed row and marks the row under the finger. Redraws only when
            // something changed. Always returns true so the up event follows.
            case MotionEvent.ACTION_DOWN:
                pX = System.currentTimeMillis();
                boolean disableChildren = false;
                float yPosition = event.getY();
                // rd must be non-null once touches arrive.
                for (RowData rw : rd) {
                    if (rw.enabled) {
                        disableChildren = true;
                        rw.enabled = false;
                    }
                }

                RowData rw = rowAt(yPosition);
                if (rw != null && !rw.enabled)
                    rw.enabled = true;
                else if (!disableChildren) // Only refresh if necessary
                    return true;

                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
                long currentTime = System.currentTimeMillis();
                long diff = currentTime - pX;
                long x = ViewConfiguration.getLongPressTimeout();
                // A hold longer than the long-press timeout, measured from pX, opens the row edit
                // dialog.
                if (diff > x) {
                    float y = event.getY();
                    rw = rowAt(y);
                    if (rw != null) {
                        rw.enabled = false;
                        GridView2 gv = gridView;
                        RowEditDialog dialog = new RowEditDialog();
                        dialog.editors = new ArrayList<>();
                        Context context = gv.context;
                        dialog.context = context;
                        dialog.rowData = rw;
                        ClientHelper helper = gv.host2;
                        dialog.host = helper;
                        // Shared dialog layout values are created once
                        if (!RowEditDialog.dirty) {
                            Resources resources = context.getResources();
                            RowEditDialog.labelMinWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0f, resources.getDisplayMetrics());
                            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, resources.getDisplayMetrics());
                            RowEditDialog.textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            RowEditDialog.textParams.setMargins(margin, margin, margin, margin);
                            RowEditDialog.labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            RowEditDialog.labelParams.setMargins(margin, margin, margin, margin);
                            RowEditDialog.rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            RowEditDialog.dirty = true;
                        }
                        // Only one row stays selected across the grid.
                        for (RowData rx : gv.dataView.getRows())
                            rx.selected = false;
                        rw.selected = true;
                        dialog.owner = new GridScrollController(gv, 5);
                        // helper must be a LayoutManager, or this cast throws.
                        dialog.show(((LayoutManager) helper).screenLayout.activity.getFragmentManager(), "dialog");
                        invalidate();
                    }
                } else {
                    // Find the tapped column
                    float x0 = event.getX();
                    float y0 = event.getY();

                    RowData rs = rowAt(y0);
                    if (rs != null) {
                        rs.enabled = false;

                        int w = 0;
                        ColumnDef oB = null;
                        // A tap matches a column when x is past its left edge and at most its
                        // right edge, so x = 0 matches none.
                        for (int i = 0; i < rs.values.size(); i++) {
                            int z0 = bX.get(i);
                            int z1 = w + z0 + (z * 2);
                            if (x0 > w && x0 <= z1) {
                                oB = rs.cells.get(i);
                                break;
                            }
                            w = z1;
                        }
                        if (oB != null) {
                            // The checkbox column toggles this row alone. Any other column clears
                            // all selection and reports the tap.
                            if (oB.required)
                                rs.selected = !rs.selected;
                            else {
                                for (RowData rx : rd)
                                    rx.selected = false;
                                gridView.onRowTapped(rs);
                            }
                        }
                        invalidate();
                        return true;
                    }
                }
                return true;
            // A cancelled gesture clears the pressed state, redrawing only if a row was pressed.
            case MotionEvent.ACTION_CANCEL:
                float yPos = event.getY();
                boolean disable = false;
                for (RowData rx : rd) {
                    if (rx.enabled) {
                        disable = true;
                        rx.enabled = false;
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
        return rd;
    }

    /**
     * Caches the bitmap and redraws so drawRows can find it.
     */
    @Override
    public final void onImageLoaded(Bitmap bitmap, String uri)
    {
        final ResourceManager rm = bbrm;
        rm.cacheBitmap(bitmap, uri);
        invalidate();
    }

    @Override
    public final void onLoadFailed(String uri)
    {
        FileLog.error("ClassicGridDataView", "The resource " + uri + " failed to load.");
        BitmapDrawable d = (BitmapDrawable)bbc.getResources().getDrawable(R.drawable.nocamera);
        if (d != null) {
            bbrm.cacheBitmap(d.getBitmap(), uri);
            failedUris.add(uri);
            invalidate();
        }
        else
            FileLog.error("ClassicGridDataView", "The image resource nocamera could not be found.");
    }
}
