package net.parentlink.common.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

import net.parentlink.common.PLApplication;
import net.parentlink.common.PLBitmapCache;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;

public class NetworkUtil {

    private static ImageLoader imageLoader;
    private static RequestQueue imageLoaderQueue;

    /** The address of a path on the app's server, whose base address is a setting. */
    public static String url(String path) {
        // No separator is added, so the setting and the path must join with exactly one slash
        // between them.
        return (SettingsManager.getString(Setting.ServerUrl) + path);
    }

    /** The app-wide image loader, on the app's request queue, with an in-memory cache. */
    public static synchronized ImageLoader getSharedImageLoader() {
        RequestQueue queue = PLApplication.getRequestQueue();
        // A new request queue gets a new loader and an empty cache. Being synchronized, two
        // threads never build two loaders at once.
        if (imageLoader == null || imageLoaderQueue != queue) {
            final LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();
            imageLoaderQueue = queue;
            imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return (cache.get(url));
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return (imageLoader);
    }
}
