/*
 * Wraps a single EClientActivity reference in a holder whose field is final.
 */
package app.ui;

import e.client.EClientActivity;

public final class ActivityHolder {
    public final EClientActivity activity;

    public ActivityHolder(EClientActivity activity) {
        this.activity = activity;
    }
}
