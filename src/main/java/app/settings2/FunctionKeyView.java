package app.settings2;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Row view for one function key; titleView and subtitleView must be assigned before setFunctionKey
 * is called.
 */
public final class FunctionKeyView extends RelativeLayout
{
    public FunctionKey functionKey;

    public TextView titleView;
    public TextView subtitleView;

    public FunctionKeyView(Context context) {
        super(context);
    }

    public FunctionKeyEntry getFunctionKey() {
        return functionKey;
    }

    /**
     * Keeps the key and fills both text views from it; the subtitle comes from the key's joined
     * field.
     */
    public void setFunctionKey(FunctionKey functionKey) {
        this.functionKey = functionKey;
        subtitleView.setText(functionKey.joined);
        titleView.setText(functionKey.name);
    }
}
