/*
 * Shows one image named by the node's img attribute. The constructor uses the LayoutManager's
 * drawable cache when the name is present there. Otherwise it asks the manager for the resource
 * and passes itself as the listener, so the image appears only when onSuccess arrives. The size
 * getters read the image view's measured size, which stays zero until a drawable has been set and
 * measured.
 */
package app.grid;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import org.w3c.dom.Node;

import app.base3.SizedView;
import app.drawable.FormUtils;
import app.layout.LayoutManager;
import app.layout.XmlUtils;
import app.model.ClientHelper;
import app.model.ResultListener;
import app.model.TransferResult;

public final class ImageElement extends SizedView implements ResultListener {
   public final ClientHelper parent;
   public final ImageView imageView;

   public ImageElement(ClientHelper parent, Context context, Node data) {
      super(parent, context, data);
      this.parent = parent;
      this.imageView = new ImageView(context);
      String imageName = XmlUtils.getAttrOrDefault(data, "img", "");
      LayoutManager m = (LayoutManager) parent;
      if(m.drawables.containsKey(imageName)) {
         Drawable drawable = (Drawable) m.drawables.get(imageName);
         this.imageView.setImageDrawable(drawable);
         // Measuring with unspecified constraints (0, 0) yields the drawable's natural size, which
         // the size getters then report.
         this.imageView.measure(0, 0);
      } else {
         m.requestResource(this, imageName);
      }

   }

   @Override
   public final int getMinWidth() {
      // Minimum and maximum come from the same measured values, so layout can neither grow nor
      // shrink this element.
      return this.imageView.getMeasuredHeight();
   }

   @Override
   public final int getMinHeight() {
      return this.imageView.getMeasuredWidth();
   }

   @Override
   public final int getMaxWidth() {
      return this.imageView.getMeasuredHeight();
   }

   @Override
   public final int getMaxHeight() {
      return this.imageView.getMeasuredWidth();
   }

   @Override
   public final boolean isExpanded() {
      return false;
   }

   @Override
   public final View getView() {
      return this.imageView;
   }

   @Override
   public final void onSuccess(TransferResult t) {
      BitmapDrawable drawable = FormUtils.toDrawable(this.context.getResources(), t);
      this.imageView.setImageDrawable(drawable);
      this.imageView.measure(0, 0);
      ((LayoutManager) this.parent).cacheDrawable(drawable, t.message);
   }

   @Override
   public final void onFailure(TransferResult t) {
   }
}
