/*
 * A panel whose scroll container receives child views only from ButtonWidgets; other element types
 * passed to addChild are ignored. getView returns that container.
 */
package app.grid;

import android.content.Context;
import android.view.View;

import org.w3c.dom.Node;

import app.model.ClientHelper;
import app.model.Element2;
import app.ui2.CenteredScrollLayout;

public final class PanelElement extends FormPanel {
   public CenteredScrollLayout container;

   @Override
   public final void addChild(Element2 child) {
      if (child instanceof ButtonWidget) {
         this.container.content.addView(child.getView());
      }

   }

   @Override
   public final View getView() {
      return this.container;
   }

   public PanelElement(ClientHelper parent, Context context, Node data) {
      super(parent, context, data);
   }
}
