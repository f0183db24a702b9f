/*
 * Abstract group element that passes update and collapse on to each child from getChildren, in
 * list order; both are final, so subclasses supply the children and sizes but cannot change this
 * forwarding.
 */
package app.base3;

import android.content.Context;

import java.util.ArrayList;

import app.model.Container;
import app.model.Element2;
import app.model.ClientHelper;

import org.w3c.dom.Node;

/**
 * View of group of views; forwards calls to its children.
 *
 * @see SizedView
 */
public abstract class ViewGroup2
   extends SizedView
   implements Container {
   public ViewGroup2(final ClientHelper host, final Context c, final Node e) {
      super(host, c, e);
   }

   /**
    * Replaces BaseView's empty update, so a child that is itself a group forwards the call further
    * down.
    */
   public final void update() {
      for (Element2 el: (ArrayList<Element2>) getChildren()) {
         el.update();
      }
   }

   public final void collapse() {
      for (Element2 el : (ArrayList<Element2>) getChildren()) {
         el.collapse();
      }
   }
}
