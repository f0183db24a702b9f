/*
 * A container element with no view of its own: every size bound is zero, addChild and expand do
 * nothing, and getView returns null. getChildren returns a new list copied from items, so a caller
 * that changes the result leaves items untouched.
 */
package app.grid;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import org.w3c.dom.Node;

import app.base3.SizedView;
import app.model.ClientHelper;
import app.model.Container;
import app.model.Element2;

public final class ListElement extends SizedView implements Container {
   public ArrayList items;

   @Override
   public final int getMinWidth() {
      return 0;
   }

   @Override
   public final int getMinHeight() {
      return 0;
   }

   @Override
   public final int getMaxWidth() {
      return 0;
   }

   @Override
   public final int getMaxHeight() {
      return 0;
   }

   /**
    * Children passed here are dropped, not stored in items.
    */
   @Override
   public final void addChild(Element2 e) {
   }

   @Override
   public final boolean isExpanded() {
      return false;
   }

   @Override
   public final void expand() {
   }

   @Override
   public final View getView() {
      return null;
   }

   @Override
   public final ArrayList getChildren() {
      return new ArrayList(this.items);
   }

   public ListElement(ClientHelper p, Context c, Node data) {
      super(p, c, data);
   }
}
