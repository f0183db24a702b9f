package app.ui2;

/**
 * Marks the controller the classic grid scroll views report to; they cast it to
 * GridScrollController.
 */
public interface GridHeaderBinder {
}
