package app.layout;

/**
 * Marks the activity that hosts a ClientLayout; ClientLayout casts it to BaseEClientActivity.
 */
public interface ClientActivityHost {
}
