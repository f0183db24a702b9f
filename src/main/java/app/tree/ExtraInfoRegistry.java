package app.tree;

/**
 * Registry of the scanners that show the server's extra display information.
 * @see ItemList
 */
public interface ExtraInfoRegistry {
}
