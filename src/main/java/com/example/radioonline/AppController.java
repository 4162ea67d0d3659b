/*
 * Gives the whole app one Volley request queue and one image loader, both built on first use from
 * the application context. onCreate stores the instance in a static field, so getInstance returns
 * null until the system has created the application. The image loader sends its fetches through
 * the same queue that addToRequestQueue feeds.
 */
package com.example.radioonline;

import android.app.Application;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the one Volley request queue of the app and the image loader of the
 * station rows, whose bitmaps are kept in memory.
 */
public class AppController extends Application {

    /**
     * LruCache counts entries by default, so this caps the cache at 50 bitmaps, not 50 bytes.
     */
    private static final int IMAGE_CACHE_SIZE = 50;

    private static AppController mInstance;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            // Bitmaps are keyed by the string Volley passes in, and a miss makes the loader fetch
            // through the shared queue.
            mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(IMAGE_CACHE_SIZE);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }
}
