package app.tree;

/**
 * Holds a reference to an {@link ItemList}.
 */
public final class TreeHolder {
   /**
    * Not set here; null until assigned.
    */
   public ItemList registry;
}
