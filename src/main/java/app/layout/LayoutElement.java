package app.layout;

/**
 * Marks the view that hosts the screens of a terminal session.
 */
public interface LayoutElement {
}
