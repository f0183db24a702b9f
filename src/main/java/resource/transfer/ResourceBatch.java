/*
 * Delivers one finished TransferResult to every listener waiting on it, choosing between success
 * and failure once for all of them.
 */
package resource.transfer;

import app.model.ResultListener;
import app.model.TransferResult;

import java.util.ArrayList;

public final class ResourceBatch {
    public ArrayList listeners;
    public TransferResult resource;

    public final void dispatch() {
        // Missing data or any recorded error counts as failure, so a result holding both data and
        // an error still goes to onFailure.
        if (this.resource.data == null || this.resource.error != null) {
            for (ResultListener listener : (ArrayList<ResultListener>) this.listeners) {
                listener.onFailure(this.resource);
            }
            return;
        }
        for (ResultListener listener : (ArrayList<ResultListener>) this.listeners) {
            listener.onSuccess(this.resource);
        }
    }
}
