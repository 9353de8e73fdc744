/*
 * Keeps bitmaps in a least-recently-used cache whose limit is a total byte count, since each entry
 * is sized by its bitmap's byte count. Entries are keyed by the hash code of a string key, and a
 * null or empty key reads as a miss and is ignored on put and remove.
 */
package com.zenmevio.adblocker.utils.cache;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

public class BitmapCache {
    private LruCache<Integer,Bitmap> cache;

    private static class BitmapLruCache extends LruCache<Integer,Bitmap> {
        BitmapLruCache(int maxByteCount) {
            super(maxByteCount);
        }

        @Override
        protected int sizeOf(Integer key, Bitmap bitmap) {
            return byteCountOf(key, bitmap);
        }

        protected int byteCountOf(Integer key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    }

    public BitmapCache(int maxByteCount) {
        this.cache = new BitmapLruCache(maxByteCount);
    }

    public Bitmap getBitmap(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        return this.cache.get(hashKey(key));
    }

    public void putBitmap(String key, Bitmap bitmap) {
        if (!TextUtils.isEmpty(key)) {
            this.cache.put(hashKey(key), bitmap);
        }
    }

    public void removeBitmap(String key) {
        if (!TextUtils.isEmpty(key)) {
            this.cache.remove(hashKey(key));
        }
    }

    public void clear() {
        this.cache.evictAll();
    }

    /**
     * Two different strings with equal hash codes map to one entry, so either can replace or
     * return the other's bitmap.
     */
    private int hashKey(String key) {
        return key.hashCode();
    }
}
