/*
 * Static list and array helpers that check their receiver arguments with
 * XmlUtils.requireNonNullParam before working.
 */
package support.collections;

import java.util.List;

import app.layout.XmlUtils;

public abstract class CollectionsKt extends XmlUtils {
    public static int count(List list) {
        XmlUtils.requireNonNullParam(list, "<this>");
        return list.size();
    }

    /**
     * Copies endIndex - startIndex bytes from source, starting at startIndex, into destination at
     * destinationOffset. For example, startIndex 2 and endIndex 5 copy 3 bytes.
     */
    public static void copyBytes(byte[] source, int destinationOffset, byte[] destination, int startIndex, int endIndex) {
        XmlUtils.requireNonNullParam(source, "<this>");
        XmlUtils.requireNonNullParam(destination, "destination");
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    /**
     * The counter is bumped before the check, so the separator precedes every element except the
     * first. Characters are appended as chars, nulls as the text null, and other objects through
     * String.valueOf, so {"a", null, 'c'} with ", " gives "a, null, c".
     */
    public static String joinToString(Object[] array, String separator) {
        XmlUtils.requireNonNullParam(array, "<this>");
        StringBuilder builder = new StringBuilder();
        builder.append("");
        int length = array.length;
        int index = 0;
        while (index < length) {
            Object element = array[index];
            index++;
            if (index > 1) {
                builder.append(separator);
            }
            CharSequence text;
            if ((element == null) || ((element instanceof CharSequence))) {
                text = ((CharSequence) element);
            } else {
                if ((element instanceof Character)) {
                    builder.append(((Character) element).charValue());
                    continue;
                } else {
                    text = String.valueOf(element);
                }
            }
            builder.append(text);
        }
        builder.append("");
        String result = builder.toString();
        XmlUtils.checkNotNullMessage(result, "joinTo(StringBuilder(), \u2026ed, transform).toString()");
        return result;
    }
}
