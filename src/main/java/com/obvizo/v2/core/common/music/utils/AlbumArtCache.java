/*
 * A single shared instance maps URLs to decoded bitmaps. fetch reads and decodes on a new thread,
 * then posts the cache write and the listener call to the main looper. The map is therefore
 * written only there, and a URL appears in it just before its listener runs.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The album art cache: images fetched from their URLs, kept by URL. It is filled and read on the
 * main thread; the fetch itself runs off it.
 */
public final class AlbumArtCache {

    /** Told on the main thread when an image has been fetched and cached. */
    public interface FetchListener {
        void onFetched(String artUrl, Bitmap bitmap);
    }

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    /**
     * Unbounded and never cleared in the code shown; it is a plain HashMap, so reads belong on the
     * main thread too.
     */
    private final Map<String, Bitmap> mCache = new HashMap<>();

    private AlbumArtCache() {
    }

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    /** The cached image of that URL, or null while it is not cached. */
    public Bitmap getBigImage(String artUrl) {
        return mCache.get(artUrl);
    }

    /** Fetches the image at artUrl off the main thread, caches it and tells the listener. */
    public void fetch(final String artUrl, final FetchListener listener) {
        // Each call starts its own thread; two calls for one URL both download, and the later put
        // wins.
        new Thread(() -> {
            Bitmap bitmap;
            try (InputStream in = new URL(artUrl).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return;
            }
            if (bitmap == null) {
                return;
            }
            // Posting to the main looper keeps every write to mCache on that thread; under
            // Robolectric the task runs only when the main looper is idled.
            new Handler(Looper.getMainLooper()).post(() -> {
                mCache.put(artUrl, bitmap);
                listener.onFetched(artUrl, bitmap);
            });
        }).start();
    }
}
