/*
 * Closed set of buttons, each a singleton carrying a numeric id.
 */
package de.valtalor.sdk.button;

public abstract class PgButton {
    private final int buttonId;

    /**
     * Private, so only nested subclasses can extend this class.
     */
    private PgButton(int id) {
        this.buttonId = id;
    }

    public final int getButtonId() {
        return buttonId;
    }
    public static final class MainPgButton extends PgButton {
        public static final MainPgButton INSTANCE = new MainPgButton();
        private MainPgButton() {
            super(1);
        }
    }
}
