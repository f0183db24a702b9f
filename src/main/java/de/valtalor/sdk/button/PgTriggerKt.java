/*
 * Maps each predefined trigger to a concrete trigger on the main button, pairing it with a single,
 * double or triple click gesture.
 */
package de.valtalor.sdk.button;

import kotlin.NoWhenBranchMatchedException;

public final class PgTriggerKt {
    public static final PgTrigger convertToPgTrigger(PredefinedPgTrigger predefinedPgTrigger) {
        // instanceof is false for null, so a null argument fails every test and reaches the final
        // branch, which throws NoWhenBranchMatchedException.
        if (predefinedPgTrigger instanceof PredefinedPgTrigger.DefaultPgTrigger)
            return new PgTrigger(PgButton.MainPgButton.INSTANCE, PgGesture.SINGLE_CLICK);
        else if (predefinedPgTrigger instanceof PredefinedPgTrigger.DoubleClickMainPgTrigger)
            return new PgTrigger(PgButton.MainPgButton.INSTANCE, PgGesture.DOUBLE_CLICK);
        else if (predefinedPgTrigger instanceof PredefinedPgTrigger.TripleClickMainPgTrigger)
            return new PgTrigger(PgButton.MainPgButton.INSTANCE, PgGesture.TRIPLE_CLICK);
        else throw new NoWhenBranchMatchedException();
    }
}
