/*
 * Base activity type that also acts as its own view click listener.
 */
package app.base;

import android.app.Activity;
import android.view.View;

public abstract class ClickableActivity extends Activity implements View.OnClickListener {
}
