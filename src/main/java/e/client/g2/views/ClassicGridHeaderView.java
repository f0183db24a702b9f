/*
 * Draws a single header row for a grid. Its height is fixed at construction from the header font,
 * raised to the row-height setting, with padding above and below; its width comes from
 * measuredWidth. Callers set gridData and columnWidths. Each draw lays the columns out left to
 * right, each as a filled, bordered cell holding its text, and filler columns are dropped while
 * the total column width exceeds the screen width.
 */
package e.client.g2.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.consafelogistics.x2client.R;

import java.util.List;

import app.layout.XmlUtils;
import app.settings2.GridSettings;
import app.settings2.SettingsStore;

import app.grid.ColumnDef;
import app.grid.RowData;

public class ClassicGridHeaderView extends View {
        public final Context context;

        public RowData gridData = null;

        /**
         * Integer widths without padding, one per value in gridData.
         */
        public List columnWidths = null;

        public final Paint textPaint;

        public final Paint borderPaint;

        public final Paint backgroundPaint;

        public final Paint.FontMetrics fontMetrics;

        public int padding = 0;

        public float headerFontSize = 0;

        public final int headerTextColor;

        public final int headerBorderColor;

        public final int headerBackgroundColor;

        public int rowHeight = 0;

        public final int viewHeight;

        public final int screenWidth;

        public ClassicGridHeaderView(Context ctx, AttributeSet attrs) {
                super(ctx, attrs);

                textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                fontMetrics = textPaint.getFontMetrics();

                context = ctx;

                Resources res = getResources();
                padding = res.getDimensionPixelSize(R.dimen.datagridview_item_padding);
                headerFontSize = res.getDimension(R.dimen.datagridview_header_font_size);

                headerTextColor = res.getColor(R.color.gridHeaderText);
                headerBorderColor = res.getColor(R.color.gridHeaderBorder);
                headerBackgroundColor = res.getColor(R.color.gridHeaderBackground);

                SettingsStore settings = new GridSettings(context);

                textPaint.setColor(headerTextColor);
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setTextSize(headerFontSize);

                backgroundPaint.setColor(headerBackgroundColor);
                backgroundPaint.setStyle(Paint.Style.FILL);

                borderPaint.setColor(headerBorderColor);
                borderPaint.setStyle(Paint.Style.STROKE);

                //get font height
                Rect bounds = new Rect();
                // Only the first four characters of the sample are measured. If that gives 30 px
                // and the setting is 48, rowHeight is 48; with padding 8, viewHeight is 8 + 48 + 8
                // = 64.
                textPaint.getTextBounds("Measures the height for this text", 0, 4, bounds);
                rowHeight = bounds.height();
                int minHeight = settings.getInt(100, "preferences_appearance_grid_row_height");
                if (rowHeight < minHeight) {
                        rowHeight = minHeight;
                }

                viewHeight = padding + rowHeight + padding;

                // The context must be an Activity, since it is cast to reach the window manager;
                // screenWidth is read once here.
                DisplayMetrics displaymetrics = new DisplayMetrics();
                ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(
                        displaymetrics);
                screenWidth = displaymetrics.widthPixels;
        }

        public void setGridView(ClassicGridDataView view) {
        }

        @Override
        public final void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                // Nothing is drawn until gridData has values and columnWidths has the same count.
                if (gridData == null || gridData.values.size() <= 0 || columnWidths == null
                        || gridData.values.size() != columnWidths.size()) {
                        return;
                }

                int xOffset = 0;
                float yOffset = 0;

                for (int i = 0; i < gridData.values.size(); i++) {
                        // values must hold Strings, and columns must hold a ColumnDef at the same
                        // index.
                        String data = (String) gridData.values.get(i);
                        ColumnDef col = (ColumnDef) gridData.columns.get(i);

                        // Such columns are skipped while the columns are wider than the screen
                        if (col.isFiller) {
                                // The total includes every column, the filler too. A skipped
                                // column does not advance xOffset, so the next column takes its
                                // place.
                                int total = XmlUtils.sumIntegers(columnWidths);
                                if (screenWidth < total) {
                                        continue;
                                }
                        }

                        // Each cell spans its width plus padding on both sides, so width 100 and
                        // padding 8 give a 116 px cell. The fill is drawn before the border so the
                        // border stays on top.
                        canvas.drawRect(xOffset, yOffset,
                                xOffset + ((Integer) columnWidths.get(i)).intValue() + padding * 2,
                                yOffset + rowHeight + padding * 2, backgroundPaint);
                        canvas.drawRect(xOffset, yOffset,
                                xOffset + ((Integer) columnWidths.get(i)).intValue() + padding * 2,
                                yOffset + rowHeight + padding * 2, borderPaint);

                        if (!TextUtils.isEmpty(data)) {
                                // The baseline sits at the font's ascent share of rowHeight: with
                                // top -20, bottom 5 and rowHeight 50 it is 20 * 50 / 25 = 40 px
                                // below yOffset.
                                float verticalOffset = Math.abs(fontMetrics.top) * rowHeight
                                        / (fontMetrics.bottom - fontMetrics.top) + yOffset;
                                canvas.drawText(data, xOffset + padding, verticalOffset, textPaint);
                        }

                        // Advances by the same padded width used for the cell, so cells meet edge
                        // to edge.
                        xOffset += ((Integer) columnWidths.get(i)).intValue() + padding * 2;
                }
        }

        /**
         * Width reported by onMeasure; it stays 0 until a caller sets it.
         */
        public int measuredWidth;
        @Override
        public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // Replaces the size super.onMeasure chose, so the parent's measure spec has no
                // effect on this view's size.
                setMeasuredDimension(measuredWidth, viewHeight);
        }

        @Override
        public final boolean onTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                        int xPos = (int) event.getX();
                        int yPos = (int) event.getY();
                }
                // Returning true consumes every touch, so none reaches the views behind the
                // header.
                return true;
        }
}
