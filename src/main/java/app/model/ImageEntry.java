/*
 * Mutable holder that pairs a title and a drawable icon with an integer level.
 */
package app.model;

import android.graphics.drawable.Drawable;

public final class ImageEntry {

    public String title;

    public Drawable icon;

    public int level;

}
