/*
 * Wraps one DecimalFormat set up with the chosen decimal and grouping separators, and turns user
 * text into a double. Input that is null, blank or unparsable gives 0. The no-argument constructor
 * keeps the default pattern and uses '.' for decimals and a space for grouping.
 */
package app.numberformat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

import app.drawable.FormUtils;

public final class NumberParser {

    public NumberParser(){
        format = new DecimalFormat();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(' ');
        format.setDecimalFormatSymbols(symbols);
    }


    // digits > 0: fixed decimals, digits < 0: up to 50 decimals, 0: integer only
    public NumberParser(char decSep, char groupSep, int digits){
        // Example: digits 2 gives the pattern ###,##0.00, and digits -3 gives fifty optional '#'
        // fraction places.
        if (digits > 0)
            format = new DecimalFormat("###,##0." + FormUtils.repeatChar('0', digits));
        else
            format = (digits < 0) ? new DecimalFormat("###,##0." + FormUtils.repeatChar('#', 50)) : new DecimalFormat("###,###");
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        symbols.setDecimalSeparator(decSep);
        symbols.setGroupingSeparator(groupSep);
        // A groupSep of char 0 turns grouping off, although that symbol is still stored.
        format.setGroupingUsed(groupSep != 0);
        format.setDecimalFormatSymbols(symbols);
    }


    public final double parse(String input){
        double result = 0;
        if (input != null && !input.trim().isEmpty()) {
            // Unless ',' groups digits, it reads as the decimal mark: with decSep '.', the input
            // "1,5" is read as 1.5.
            DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
            if (symbols.getGroupingSeparator() != ',')
                input = input.replace(',', symbols.getDecimalSeparator());
            try {
                // DecimalFormat.parse reads only a leading number, so "12abc" gives 12. A
                // ParseException, as for "abc", leaves the result at 0.
                result = format.parse(input).doubleValue();
            } catch (ParseException ignored) {
            }
        }
        return result;
    }

    /**
     * The format is public, so callers can format numbers with the same separators they parse
     * with.
     */
    public final DecimalFormat format;

}
