/*
 * Wraps a state-command node as a control with no view and zero size, so it sits in the control
 * tree without taking layout space.
 */
package app.grid;

import android.content.Context;
import android.view.View;

import org.w3c.dom.Node;

import app.base3.SizedView;
import app.model.ClientHelper;

/**
 * A "G2STATECMD" command of the form. It has no view of its own and reports zero for every size;
 * GridWidget reads these nodes straight from the document.
 */
public final class StateCommandElement extends SizedView {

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

   @Override
   public final boolean isExpanded() {
      return false;
   }

   @Override
   public final View getView() {
      // Callers of getView must allow for null here.
      return null;
   }

   /**
    * All node handling is left to the SizedView constructor.
    */
   public StateCommandElement(ClientHelper p, Context c, Node data) {
      super(p, c, data);
   }
}
