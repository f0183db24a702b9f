package app.tree;

/**
 * Marks the ClientLayout that owns the extra-info registry.
 */
public interface ClientLayoutHost {
}
