/*
 * Serves bitmaps for resource URLs from one static cache shared by every instance, and hands any
 * miss to a BackgroundTask along with the caller's listener, auth tokens and request parameters.
 * Hits are answered at once on the calling thread. cacheBitmap is the only method here that fills
 * the cache. The cache is a TreeMap with no locking, so callers on different threads share it
 * unguarded.
 */
package app.image;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.TreeMap;

import app.update.BackgroundTask;

import https.RequestParams;

import app.model.ImageListener;

import app.util.TokenPair;

import app.log.FileLog;

public final class ResourceManager{
    private static final int CAPACITY = 50;
    /**
     * Keys are kept in String order, which decides which entry is evicted when the cache is full.
     */
    public static final TreeMap<String, Bitmap> cache = new TreeMap<String, Bitmap>();

    public static boolean isCached( String resource){
        return !TextUtils.isEmpty(resource) && cache.containsKey(resource);
    }

    public static void cacheBitmap( Bitmap bitmap, String key){

        // An existing entry is never replaced, so caching a second bitmap under the same key keeps
        // the first; an empty key is not counted as cached and is stored.
        if (!isCached(key)) {
            // Evict the smallest key once the cache is full
            if (cache.size() == CAPACITY) {
                // firstKey is the smallest URL in String order, not the oldest entry: with 50 keys
                // from "a.png" upward, "a.png" goes even if it was added last.
                cache.remove(cache.firstKey());
            }
            cache.put(key, bitmap);
        }
    }

    public final void load( ImageListener listener, String resourceUrl, TokenPair auth, RequestParams requestParams){
        // An empty URL returns without ever calling the listener.
        if (TextUtils.isEmpty(resourceUrl)) {
            return;
        }
        FileLog.debug("RiResourceManager", "Resource requested: " + resourceUrl);
        if (isCached(resourceUrl)) {
            // A hit calls back synchronously, before load returns.
            listener.onImageLoaded( cache.get(resourceUrl), resourceUrl);
            return;
        }

        // Misses are not added to the cache here.
        new BackgroundTask(this).execute(resourceUrl, listener, auth, requestParams);
    }
}
