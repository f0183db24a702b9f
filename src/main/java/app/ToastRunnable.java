package app;

import android.widget.Toast;

import e.client.view.ClientLayout;

/**
 * Posted to a handler thread because a Toast needs a Looper thread; the layout must be a
 * ClientLayout.
 */
public final class ToastRunnable implements Runnable {
    public final Object layout;
    public final Object message;
    public final int duration;

    public ToastRunnable(ClientLayout clientLayout, String message, int duration) {
    	this.layout = clientLayout;
    	this.message = message;
    	this.duration = duration;
    }

    @Override
    public final void run() {
    	ClientLayout clientLayout = (ClientLayout) layout;
    	
        Toast.makeText(clientLayout.context, (String) message, duration).show();
    }
}
