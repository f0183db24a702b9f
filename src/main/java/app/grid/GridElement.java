/*
 * Builds a scrollable strip of buttons from a layout node. Each element child becomes a
 * ButtonWidget, which is kept in children, and its view is added to the scroll container's
 * content. getView returns that container as this element's view, and the element never reports
 * itself expanded.
 */
package app.grid;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.base3.SizedView;
import app.model.ClientHelper;
import app.ui2.CenteredScrollLayout;

public final class GridElement extends SizedView {
   public final ArrayList children;
   public final CenteredScrollLayout container;

   public GridElement(ClientHelper p, Context c, Node layout) {
      super(p, c, layout);
      this.children = new ArrayList();
      this.container = new CenteredScrollLayout(c, p);
      NodeList coll = layout.getChildNodes();

      for (int i = 0; i < coll.getLength(); ++i) {
         Node n = coll.item(i);
         // Text and comment nodes between buttons are skipped.
         if (n.getNodeType() == Node.ELEMENT_NODE) {
            ButtonWidget b = new ButtonWidget(p, c, n, this);
            this.children.add(b);
            this.container.content.addView(b.view);
         }
      }

   }

   @Override
   public final int getMinWidth() {
      // These bounds ignore the buttons: minimum 10 and maximum 20000 in both directions, however
      // many were added.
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

   @Override
   public final boolean isExpanded() {
      return false;
   }

   @Override
   public final View getView() {
      return this.container;
   }
}
