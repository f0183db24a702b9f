/*
 * Limits an edit field to an optional leading minus and up to 20 integer digits. Unless scale is
 * 0, it also allows one decimal separator followed by at most scale digits. filter builds the text
 * that the edit would produce and rejects the whole edit if that text fails the regex.
 */
package app.ui.input;

import android.text.InputType;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SignedNumberKeyListener extends DigitsKeyListener {

    // scale 0: integers only, scale < 0: up to 20 decimals
    public SignedNumberKeyListener(char decSep, int scale) {
        super();
        // Slot 11 holds the decimal separator, so the listener accepts it along with the digits
        // and the minus sign.
        acceptedChars[11] = decSep;
        String pattern;
        if (scale == 0) {
            pattern = "\\A-?\\d{0,20}\\z";
        } else {
            if (scale < 0) {
                scale = 20;
            }
            // Example: decSep ',' with scale 2 gives \A-?\d{0,20}(\,\d{0,2})?\z, so "-12,5" passes
            // and "1,234" fails.
            pattern = "\\A-?\\d{0,20}(\\" + acceptedChars[11] + "\\d{0," +
                    Integer.toString(scale) + "})?\\z";
        }
        this.pattern = Pattern.compile(pattern);
    }


    @Override
    public CharSequence filter(CharSequence original, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.toString().substring(0, dstart) + original.toString().substring(start, end) +
                dest.toString().substring(dend, dest.toString().length());
        Matcher matcher = pattern.matcher(result);
        // Returning null keeps the edit as typed, and "" discards it. Because the pattern also
        // matches empty text, the user can delete everything.
        return matcher.matches() ? null : "";
    }

    @Override
    public char[] getAcceptedChars() {
        return acceptedChars;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }

    public final Pattern pattern;
    public final char[] acceptedChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', '?'};
}
