package app.tree;

import java.util.ArrayList;

/**
 * List of items.
 * @see ExtraInfoRegistry
 */
public final class ItemList implements ExtraInfoRegistry {
   /**
    * Raw list, null until assigned; element type not fixed here.
    */
   public ArrayList items;
}
