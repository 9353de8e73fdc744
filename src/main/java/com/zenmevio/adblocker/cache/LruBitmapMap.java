/*
 * An access-ordered LinkedHashMap from hash to Bitmap that drops its least recently used entry
 * once its size exceeds maxEntries, telling the listener which key was removed.
 */
package com.zenmevio.adblocker.cache;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LRU implementation of cache
 */
class LruBitmapMap extends LinkedHashMap<Long, Bitmap> {

    private final EvictionListener listener;
    private int maxEntries;

    /**
     * Routed through putBitmap so null bitmaps are skipped on either path.
     */
    @Override
    public Bitmap put(Long key, Bitmap bitmap) {
        return putBitmap(key, bitmap);
    }

    LruBitmapMap(int maxEntries, EvictionListener listener) {
        // true means, the map entries are ordered in accessed-order
        super(maxEntries, 0.75f, true);
        this.maxEntries = maxEntries;
        this.listener = listener;
    }

    /**
     * LinkedHashMap calls this after each insert, so at most one entry goes per put; the listener
     * runs before removal.
     */
    @Override
    protected boolean removeEldestEntry(Map.Entry<Long, Bitmap> eldest) {
        boolean exceed = size() > maxEntries;
        if (exceed) {
            listener.onEvicted(eldest.getKey());
        }
        return exceed;
    }

    public Bitmap putBitmap(Long key, Bitmap bitmap) {
        if (bitmap != null) {
            return super.put(key, bitmap);
        }
        return null;
    }

    interface EvictionListener {
        void onEvicted(Long key);
    }
}
