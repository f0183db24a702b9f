package resource.transfer;

/**
 * The screen layout that waits for a resource manager to finish loading; ResourceManager casts it
 * to ScreenLayout.
 */
public interface ResourceWorker {
}
