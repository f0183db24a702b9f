package app.model;

/**
 * Host of the screen controls. Every control gets it in its constructor and casts it to
 * LayoutManager, the only implementation.
 */
public interface ClientHelper {
}
