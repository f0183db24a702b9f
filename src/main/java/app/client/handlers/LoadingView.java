package app.client.handlers;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The constructor sets neither messageView nor progressBar; both stay null until assigned.
 */
public final class LoadingView extends FrameLayout {

    public TextView messageView;
    public ProgressBar progressBar;

    public LoadingView(Context context) {
        super(context);
    }
}
