/*
 * Plain holder that pairs a cache key with its listener and a loaded bitmap.
 */
package app.image;

import android.graphics.Bitmap;

import app.model.ImageListener;

public final class ImageResult{
    public String key;
    public ImageListener listener;
    public Bitmap bitmap;
}
