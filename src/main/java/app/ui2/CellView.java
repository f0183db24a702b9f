/*
 * Shows one grid row as a list cell: a leading icon, a text block with a title and a subtitle, an
 * optional image box, and a radio-button or check-box selector. bind stores the row, fills the
 * texts and the image through setCells, syncs the selection, and then applies the row style's
 * icon, background and text colours. The create*Params helpers build the RelativeLayout rules that
 * place the image box, the text block and the icon relative to one another, using contentLayout's
 * id and the fixed image container id. The public view fields, host and context are not created
 * here and must be assigned before bind runs.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.consafelogistics.x2client.R;

import java.util.List;

import app.grid.RowStyle;
import app.grid.ColumnAdapter;
import app.grid.GridColumn;
import app.grid.GridRow;
import app.grid.RemoteImageWidget;
import app.image.ResourceManager;
import app.layout.LayoutManager;
import app.layout.XmlUtils;
import app.log.FileLog;
import app.model.ClientHelper;

public final class CellView extends RelativeLayout implements View.OnClickListener {

    /**
     * Fixed id for the image container, so createTitleParams can align the icon to it by id.
     */
    private static final int IMAGE_CONTAINER_ID = 5;
    private static final int WIDTH_DEFAULT = 100;
    private static final int HEIGHT_DEFAULT = 50;
    /**
     * Cast to LayoutManager whenever default colours are needed, so it must be one.
     */
    public ClientHelper host;
    public GridRow row;
    public CheckedChangeListener listener;
    public TextView titleView;
    public TextView subtitleView;
    public ImageView iconView;
    /**
     * 1 places the text block left of radioButton, 2 left of checkBox.
     */
    public int selectionMode;
    public RadioButton radioButton;
    public CheckBox checkBox;
    public RelativeLayout imageContainer;
    public ImageView imageView;
    public ProgressBar progressBar;
    public LinearLayout contentLayout;
    public Context context;
    /**
     * True while the next text column should become the title; setCells sets it again for each
     * row.
     */
    public boolean titleAssigned;

    public CellView(Context context) {
        super(context);
    }

    /**
     * Walks columns and cells in parallel, so cells needs at least as many entries as columns.
     * Image columns fill the image box, the first non-empty text column becomes the title, and
     * later text columns are joined into the subtitle with CRLF. Example: values "", "A", an image
     * URL, "B", "C" give title "A" and subtitle "B\r\nC". The empty first value is skipped without
     * clearing titleAssigned, so "A" still takes the title.
     */
    public void setCells(final GridRow row) {
        final List<GridColumn> columns = row.columns;
        final StringBuilder sb = new StringBuilder();
        this.titleView.setText("");
        this.titleAssigned = true;
        int imageWidth = -1;
        int imageHeight = -1;
        boolean hasImage = false;
        for (int i = 0; i < columns.size(); i++) {
            GridColumn column = columns.get(i);
            String value = row.cells.get(i);

            // Only index 0 is skipped when empty; empty values at other indices are still placed.
            if ((i == 0 && TextUtils.isEmpty(value))) {
                continue; // Skip empty title text
            }

            if (column.isImage) {
                int widthDp = column.width;
                int heightDp = column.height;
                boolean sizeParamsNeeded = false;

                // Both dimensions must be positive for the column's size to be used and for size
                // parameters to be added to the URL. Otherwise the box is 100x50 dp and the URL is
                // left as it is.
                if (widthDp > 0 && heightDp > 0) {
                    sizeParamsNeeded = true;
                    imageWidth = XmlUtils.dpToPx(widthDp);
                    imageHeight = XmlUtils.dpToPx(heightDp);
                } else {
                    imageWidth = XmlUtils.dpToPx(WIDTH_DEFAULT);
                    imageHeight = XmlUtils.dpToPx(HEIGHT_DEFAULT);
                }

                if (sizeParamsNeeded) {
                    // The value is encoded before addSizeParams and decoded afterwards, so the
                    // size parameters are added to the encoded form.
                    String encodedValue = Uri.encode(value);
                    encodedValue = XmlUtils.addSizeParams(encodedValue, widthDp, heightDp);
                    value = Uri.decode(encodedValue);
                }

                // Clearing the container drops the image view left by the previous row bound to
                // this reused cell; with several image columns only the last one stays.
                if (this.imageContainer != null) {
                    this.imageContainer.removeAllViews();
                }

                // The container and the progress bar are built once per cell and sized from the
                // first image column seen. Later rows reuse them, and they are resized only in the
                // alignment step after the loop.
                if (this.imageContainer == null) {
                    this.imageContainer = new RelativeLayout(this.context);
                    RelativeLayout.LayoutParams layoutParams = createIconParams(imageWidth, imageHeight, false);
                    this.imageContainer.setLayoutParams(layoutParams);
                    this.imageContainer.setBackgroundColor(getResources().getColor(R.color.client_background));
                    float density = getResources().getDisplayMetrics().density;
                    int rightMarginPx = Math.round(2 * density);
                    this.imageContainer.setPadding(0, 0, rightMarginPx, 0);
                    this.imageContainer.setId(IMAGE_CONTAINER_ID);
                    this.addView(imageContainer);
                }

                // Stays hidden until a cached or remotely loaded bitmap is available.
                this.imageContainer.setVisibility(INVISIBLE);

                this.imageView = new ImageView(this.context);
                RelativeLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                this.imageView.setLayoutParams(layoutParams);
                this.imageView.setVisibility(INVISIBLE);
                this.imageContainer.addView(this.imageView);

                if (this.progressBar == null) {
                    this.progressBar = new ProgressBar(this.context);
                    layoutParams = createIconParams(imageWidth, imageHeight, false);
                    this.progressBar.setLayoutParams(layoutParams);
                    this.progressBar.setIndeterminate(true);
                    this.progressBar.setBackgroundColor(getResources().getColor(R.color.client_background));
                    this.addView(progressBar);
                }

                this.progressBar.setVisibility(VISIBLE);

                final ImageView imgView = new ImageView(this.context);
                RemoteImageWidget rImage = new RemoteImageWidget(this.host, this.context, null, 0);
                final String imageUrl = value;
                rImage.prefWidth = 0;
                rImage.prefHeight = 0;
                rImage.minWidth = 0;
                rImage.minHeight = 0;
                rImage.imageCache = new ResourceManager();
                rImage.image = imgView;
                rImage.context4 = this.context;
                rImage.sourceUrl = "";

                // A bitmap already in the shared cache is shown at once and the spinner hidden. An
                // empty URL leaves cached false, so that column takes the remote-load path below.
                boolean cached = false;
                if (TextUtils.isEmpty(imageUrl)) {
                    FileLog.debug("G2RemoteImage", "Source cannot be null or empty");
                } else {
                    rImage.sourceUrl = imageUrl;
                    cached = ResourceManager.isCached(rImage.sourceUrl);
                    if (cached) {
                        imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        Bitmap b = (Bitmap) ResourceManager.cache.get(rImage.sourceUrl);
                        rImage.image.setImageBitmap(b);
                        // Copies the bitmap from the temporary imgView into the visible imageView.
                        this.imageView.setImageBitmap(((BitmapDrawable) imgView.getDrawable()).getBitmap());
                        this.imageView.setVisibility(VISIBLE);
                        this.imageContainer.setVisibility(VISIBLE);
                        this.progressBar.setVisibility(INVISIBLE);
                    }
                }

                // Without a cached bitmap the image is loaded remotely while the progress bar shows
                if (!cached) {
                    this.progressBar.setVisibility(VISIBLE);
                    this.imageView.setVisibility(INVISIBLE);
                    this.imageContainer.setVisibility(INVISIBLE);
                    // The widget receives the cell's own views so it can show the image and hide
                    // the spinner when loading ends.
                    rImage.imageView = this.imageView;
                    rImage.overlay = this.imageContainer;
                    rImage.progressBar = this.progressBar;
                    rImage.mediaSession = new android.support.v4.media.session.SettingsLoader(this);
                    rImage.loadSource(imageUrl);
                }

                // Shifts the text block right by the image width so it clears the image box, which
                // is also placed right of the icon.
                layoutParams = createSelectorParams(imageWidth, true);
                contentLayout.setLayoutParams(layoutParams);
                hasImage = true;
                continue;
            }

            // Reached by the first text value that is not a skipped empty index 0.
            if (this.titleAssigned) {
                this.titleAssigned = false;
                this.titleView.setText(value);
                continue;
            }

            if (sb.length() > 0) {
                sb.append("\r\n");
            }
            sb.append(value);
        }

        this.subtitleView.setText(sb.toString());

        // Once the text is set, both blocks are measured unconstrained so their heights can be
        // compared. If the text block is at least as tall as the image box, the box and the
        // spinner stretch to the text block's top and bottom and the icon aligns with the text
        // block. Otherwise the icon aligns with the image container.
        if (hasImage) {
            contentLayout.measure(
                    MeasureSpec.UNSPECIFIED,
                    MeasureSpec.UNSPECIFIED);

            imageContainer.measure(
                    MeasureSpec.UNSPECIFIED,
                    MeasureSpec.UNSPECIFIED);

            int detailsHeight = contentLayout.getMeasuredHeight();
            int containerHeight = imageContainer.getMeasuredHeight();
            RelativeLayout.LayoutParams layoutParams;
            boolean alignToContent;

            if (detailsHeight >= containerHeight) {
                alignToContent = true;
                layoutParams = createIconParams(imageWidth, imageHeight, alignToContent);
                // One params object is shared by the container and the progress bar, so the two
                // overlap exactly.
                imageContainer.setLayoutParams(layoutParams);
                progressBar.setLayoutParams(layoutParams);
            } else {
                alignToContent = false;
            }

            layoutParams = createTitleParams(alignToContent);
            this.iconView.setLayoutParams(layoutParams);
        }
    }

    /**
     * `selectionMode` 1 keeps the content left of the radio button, 2 left of the check box, and
     * any other value leaves the right edge free. `leftMargin` is applied only when
     * `isImage` is true.
     */
    public final RelativeLayout.LayoutParams createSelectorParams(int leftMargin, boolean isImage) {
        RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        if (selectionMode == 1) {
            params.addRule(RelativeLayout.LEFT_OF, radioButton.getId());
        } else if (selectionMode == 2) {
            params.addRule(RelativeLayout.LEFT_OF, checkBox.getId());
        }
        if (isImage) {
            params.setMargins(leftMargin, 0, 0, 0);
        }
        return params;
    }

    /**
     * With `alignToContent` true the box also spans the text block's height.
     */
    public final RelativeLayout.LayoutParams createIconParams(int imgWidth, int imgHeight, boolean alignToContent) {
        // The size is in pixels; the box is centred vertically and placed right of the icon.
        RelativeLayout.LayoutParams params = new LayoutParams(imgWidth, imgHeight);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        if (alignToContent) {
            params.addRule(RelativeLayout.ALIGN_TOP, contentLayout.getId());
            params.addRule(RelativeLayout.ALIGN_BOTTOM, contentLayout.getId());
        }
        params.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        return params;
    }

    /**
     * Pins the icon to the left edge and stretches it between the top and bottom of either the
     * text block or the image container.
     */
    public final RelativeLayout.LayoutParams createTitleParams(boolean alignToContent) {
        RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        int viewId;
        if (alignToContent) {
            params.addRule(RelativeLayout.ALIGN_TOP, contentLayout.getId());
            viewId = contentLayout.getId();
        } else {
            viewId = IMAGE_CONTAINER_ID;
            params.addRule(RelativeLayout.ALIGN_TOP, IMAGE_CONTAINER_ID);
        }
        params.addRule(RelativeLayout.ALIGN_BOTTOM, viewId);
        return params;
    }

    @Override
    public GridRow getTag() {
        return row;
    }

    /**
     * Integer.MAX_VALUE asks for the host defaults: the title gets densityScale.focusTextColor and
     * the subtitle densityScale.textColor. Any other value is used for both views.
     */
    public void setTextColor(int textColor) {

        if (textColor == Integer.MAX_VALUE) {
            LayoutManager layoutManager = (LayoutManager) this.host;
            titleView.setTextColor(layoutManager.densityScale.focusTextColor);
            textColor = layoutManager.densityScale.textColor;
        } else {
            titleView.setTextColor(textColor);
        }
        subtitleView.setTextColor(textColor);
    }

    /**
     * The row must be stored before setChecked, which writes to this.row. The icon is cleared
     * first so a reused cell does not keep the previous row's icon.
     */
    public final void bind(GridRow row) {
        this.row = row;
        this.setCells(row);
        // Writes the row's own selection back to the buttons and to `row.selected`.
        this.setChecked(this.row.selected);

        if (iconView.getDrawable() != null) {
            iconView.setImageDrawable(null);
        }

        RowStyle style = this.row.style;
        if (style != null) {
            if (style.image != null) {
                iconView.setImageDrawable(this.row.style.image);
            }

            // `Integer.MAX_VALUE` means no value. When pressed, the row shows colour 0.
            if (this.row.style.backgroundColor != Integer.MAX_VALUE) {
                StateListDrawable stateList = new StateListDrawable();
                stateList.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0));
                stateList.addState(new int[]{}, new ColorDrawable(this.row.style.backgroundColor));
                this.setBackground(stateList);

                int textColor = this.row.style.textColor;
                if (textColor == Integer.MAX_VALUE) {
                    textColor = ((LayoutManager) this.host).densityScale.rowTextColor;
                }
                this.setTextColor(textColor);
                // Returns early so the state-list background is not replaced by the transparent
                // background set at the end.
                return;
            } else {
                // The style's textColor may itself be Integer.MAX_VALUE, and setTextColor then
                // falls back to the host defaults.
                this.setTextColor(this.row.style.textColor);
            }
        } else {
            this.setTextColor(Integer.MAX_VALUE);
        }
        // Rows without a background colour get a transparent background on every bind, which wipes
        // colours left by a previous row.
        this.setBackgroundColor(0);
    }

    /**
     * The radio button takes precedence when both buttons exist. The row's flag is updated even
     * when there is no button, so row must be non-null.
     */
    public void setChecked(boolean checked) {
        CompoundButton button;
        if ((button = this.radioButton) != null || (button = this.checkBox) != null) {
            button.setChecked(checked);
        }
        this.row.selected = checked;
    }

    public void setCheckedChangedListener(CheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
        if (this.listener != null) {
            CompoundButton button;
            if ((button = this.radioButton) != null || (button = this.checkBox) != null) {
                ((ColumnAdapter) this.listener).setRowChecked(this, button.isChecked());
                return;
            }

            ((ColumnAdapter) this.listener).setRowChecked(this, false);
        }
    }

    public void setStylingAttributes(int iconWidth) {
        iconView.setMinimumWidth(iconWidth);
    }
}
