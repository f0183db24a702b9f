package app.tree;

/**
 * An entry of the extra-info registry. ClientLayout casts every entry to ValtaLorScanner.
 */
public interface ExtraInfoItem {
}
