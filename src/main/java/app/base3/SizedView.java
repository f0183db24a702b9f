package app.base3;

import android.content.Context;

import app.model.ClientHelper;

import org.w3c.dom.Node;

/**
 * View element that reports its minimum and maximum width and height.
 *
 * @see BaseView
 */
public abstract class SizedView extends BaseView {
   /**
    * Only forwards to BaseView; a null node leaves style sizes at Integer.MAX_VALUE.
    */
   public SizedView(final ClientHelper host, final Context c, final Node e) {
      super(host, c, e);
   }

   /**
    * Each subclass supplies its own bounds; nothing here reads style.minSize or maxSize.
    */
   public abstract int getMinWidth();
   public abstract int getMinHeight();
   public abstract int getMaxWidth();
   public abstract int getMaxHeight();
}
