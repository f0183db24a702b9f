/*
 * Callback that receives either a loaded bitmap with its URL or the URL that failed to load.
 */
package app.model;

import android.graphics.Bitmap;

public interface ImageListener {

    void onImageLoaded(Bitmap bitmap, String url);

    void onLoadFailed(String url);

}
