/*
 * Static helpers for reading trimmed EditText text, decrementing a positive count, and copying a
 * prefix of the fixed table 1 to 19.
 */
package app.ui;

import android.widget.EditText;

public abstract class ViewHelpers
{
    public static final int[] ids = new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};

    public static String readText(EditText view)
    {
        return view.getText().toString().trim();
    }

    public static int decrementChecked(int checked)
    {
        if (checked == 0)
        {
            // `throw null` raises NullPointerException, so zero is rejected. For example, 3 gives
            // 2 and 1 gives 0.
            throw null;
        }
        else
        {
            return checked - 1;
        }
    }

    public static int[] copyIds(int count)
    {
        int[] copy = new int[count];
        // count must be between 0 and 19. copyIds(3) returns {1, 2, 3}, a count above 19 throws
        // IndexOutOfBoundsException, and a negative count throws NegativeArraySizeException.
        System.arraycopy(ids, 0, copy, 0, count);
        return copy;
    }
}
