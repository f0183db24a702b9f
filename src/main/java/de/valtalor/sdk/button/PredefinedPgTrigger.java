/*
 * Three singleton choices (default, double click and triple click) that
 * PgTriggerKt.convertToPgTrigger maps onto a button-and-gesture PgTrigger.
 */
package de.valtalor.sdk.button;

/**
 * Predefined PgTriggers on the main button.
 */
// sealed class
public abstract class PredefinedPgTrigger {
    /**
     * The private constructor limits subclasses to those nested here, so the conversion's
     * instanceof chain can test each one by name.
     */
    private PredefinedPgTrigger() { }
    public static final class DoubleClickMainPgTrigger extends PredefinedPgTrigger {
        public static final DoubleClickMainPgTrigger INSTANCE = new DoubleClickMainPgTrigger();
        private DoubleClickMainPgTrigger() { }
    }
    public static final class TripleClickMainPgTrigger extends PredefinedPgTrigger {
        public static final TripleClickMainPgTrigger INSTANCE = new TripleClickMainPgTrigger();
        private TripleClickMainPgTrigger() { }
    }
    /**
     * Converted to a single click on the main button.
     */
    public static final class DefaultPgTrigger extends PredefinedPgTrigger {
        public static final DefaultPgTrigger INSTANCE = new DefaultPgTrigger();
        private DefaultPgTrigger() { }
    }
}
