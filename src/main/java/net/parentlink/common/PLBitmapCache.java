package net.parentlink.common;

import android.graphics.Bitmap;
import android.util.LruCache;

public class PLBitmapCache {

    /**
     * An in-memory cache of bitmaps keyed by URL, sized by bytes to an eighth of the heap.
     */
    public static LruCache<String, Bitmap> buildCache() {
        // maxMemory() is a long, and LruCache takes an int, so the size is capped at
        // Integer.MAX_VALUE. For example, a 256 MB heap gives a 32 MB cache.
        int maxBytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        return (new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counted in bytes so that entries use the same unit as maxBytes.
                return (bitmap.getByteCount());
            }
        });
    }
}
