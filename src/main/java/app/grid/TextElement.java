/*
 * Wraps a TextView whose size limits are computed once in configure, which must run before the
 * getters return anything but zero. configure styles the view and takes minWidth from the node's
 * minWidth attribute, with a floor of 10. The lt attribute chooses wrapped or single-line
 * ellipsized text. The measured text size goes into height and width, while empty text gets only a
 * small scaled height.
 */
package app.grid;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import org.w3c.dom.Node;

import app.base3.SizedView;
import app.layout.LayoutManager;
import app.layout.XmlUtils;
import app.model.ClientHelper;
import app.model.DensityScale;
import app.model.LineBreakMode;

public final class TextElement extends SizedView {
   public int height;
   public int width;
   public int minWidth;
   public TextView view;
   public boolean autoSize;

   @Override
   public final int getMinWidth() {
      return this.height;
   }

   @Override
   public final int getMinHeight() {
      // Returns the smaller of minWidth and width; for example, minWidth 10 and a measured width
      // of 6 give 6.
      return this.minWidth > this.width ? this.width : this.minWidth;
   }

   @Override
   public final int getMaxWidth() {
      return this.height;
   }

   @Override
   public final int getMaxHeight() {
      return this.width;
   }

   public final void configure(ClientHelper parent, Context context, Node data) {
      this.view = new TextView(context);
      this.applyStyle(this.view);
      this.minWidth = 10;
      int w = ((LayoutManager)parent).parseWidth(XmlUtils.getAttrOrDefault(data, "minWidth", ""));
      if (w > this.minWidth) {
         this.minWidth = w;
      }

      this.autoSize = XmlUtils.getBooleanAttr(data, "asz", true);
      LineBreakMode mode = (LineBreakMode)XmlUtils.getEnumAttr(data, "lt", LineBreakMode.class, LineBreakMode.None);
      DensityScale s = ((LayoutManager)parent).densityScale;
      // LF mode only widens the left padding to 12 scaled units and keeps the other sides as they
      // were.
      if (mode == LineBreakMode.LF) {
         this.view.setPadding(s.scale(12), this.view.getPaddingTop(), this.view.getPaddingRight(), this.view.getPaddingBottom());
      }

      int pad;
      if (mode == LineBreakMode.WordWrap) {
         // Word wrap caps the width at the screen's pixel width and pads 20 dp on the left and
         // right.
         this.view.setMaxWidth(context.getResources().getDisplayMetrics().widthPixels);
         pad = (int)(20.0F * context.getResources().getDisplayMetrics().density);
         this.view.setPadding(pad, 0, pad, 0);
      } else {
         this.view.setSingleLine();
         this.view.setEllipsize(TextUtils.TruncateAt.END);
      }

      if (this.view.getText().length() == 0) {
         this.height = s.scale(4);
      } else {
         this.view.measure(0, 0);
         this.height = this.view.getMeasuredHeight();
         this.width = this.view.getMeasuredWidth();
         // With autoSize off, minWidth is set to the measured width, whether that is larger or
         // smaller than the attribute value.
         if (!this.autoSize) {
            this.minWidth = this.width;
         }
      }

   }

   @Override
   public final boolean isExpanded() {
      return false;
   }

   @Override
   public final View getView() {
      return this.view;
   }

   public TextElement(ClientHelper parent, Context context, Node data) {
      super(parent, context, data);
   }
}
