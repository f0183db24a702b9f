// Stands in for the Honeywell AIDC SDK (com.honeywell.aidc.TriggerStateChangeEvent), which no
// public registry serves. Own code written from the app's calls.
package com.honeywell.aidc;

import java.util.EventObject;

/** The trigger was pressed (state true) or released (state false). */
public final class TriggerStateChangeEvent extends EventObject {
    private final boolean state;

    TriggerStateChangeEvent(BarcodeReader source, boolean state) {
        super(source);
        this.state = state;
    }

    @Override
    public String toString() {
        return super.toString() + "[state=" + state + "]";
    }
}
