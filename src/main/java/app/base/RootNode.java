/*
 * Provides an abstract base type with no fields or behaviour of its own.
 */
package app.base;

/**
 * Empty root of the BaseNode chain; cannot be created directly.
 */
public abstract class RootNode {
    public RootNode() {
        super();
    }

}
