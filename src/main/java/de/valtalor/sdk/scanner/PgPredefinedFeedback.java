package de.valtalor.sdk.scanner;

import de.valtalor.sdk.commands.IPgCommandData;

/**
 * Predefined feedback that can be used from the user's app
 */
public enum PgPredefinedFeedback implements IPgCommandData<PgPredefinedFeedback> {
    /**
     * Feedback that signalises scan operation was successful
     */
    SUCCESS(1),
    /**
     * Feedback that signalises scan operation was in error state
     */
    ERROR(2),
    /**
     * Special feedback
     */
    @SuppressWarnings("EnumEntryName")
    SPECIAL_1(3);

    /**
     * The id is explicit and starts at 1, while ordinal starts at 0. For example, SUCCESS has
     * ordinal 0 and id 1. Reordering the constants leaves the ids unchanged.
     */
    private final int id;

    PgPredefinedFeedback(int id) {
        this.id = id;
    }

    public final int getId() {
        return id;
    }


}
