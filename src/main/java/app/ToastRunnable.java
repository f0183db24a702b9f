package app;

import android.widget.Toast;

import e.client.view.ClientLayout;

/**
 * Posted to a handler thread because a Toast needs a Looper thread.
 */
public final class ToastRunnable implements Runnable {
    public final ClientLayout layout;
    public final String message;
    public final int duration;

    public ToastRunnable(ClientLayout clientLayout, String message, int duration) {
    	this.layout = clientLayout;
    	this.message = message;
    	this.duration = duration;
    }

    @Override
    public final void run() {
        Toast.makeText(layout.context, message, duration).show();
    }
}
