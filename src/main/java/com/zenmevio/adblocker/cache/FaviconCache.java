/*
 * Caches favicons by page URL in two levels, an in-memory LRU map and an on-disk Store, both keyed
 * by a hash of the bitmap, with a SQLite index and an in-memory map from normalized URL to that
 * hash. store hashes the bitmap, saves it to memory and disk when that hash is not in memory, then
 * records the URL in both indexes. load tries the in-memory URL map first, then the SQLite index
 * and the disk, refilling memory on a hit. Evictions from memory drop the URL mappings for that
 * hash, and removals from the Store drop the matching index rows.
 */
package com.zenmevio.adblocker.cache;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.zenmevio.adblocker.utils.StreamUtils;
import com.zenmevio.adblocker.utils.cache.BitmapHasher;
import com.zenmevio.adblocker.utils.cache.Store;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A cache for favicon, it stores the cache for multiple level.
 * <ul>
 * <li>level 1: in-memory cache</li>
 * <li>level 2: disk cache</li>
 * </ul>
 * There is another index table, which maps the url to its bitmap hash.
 */
public class FaviconCache implements
        LruBitmapMap.EvictionListener,
        Store.Listener {

    private static FaviconCache instance;

    /**
     * The context of the first call builds the instance; contexts passed later are ignored.
     */
    public static FaviconCache getInstance(Context context) {
        if (instance == null) {
            instance = new FaviconCache(context);
        }
        return instance;
    }

    /**
     * Level 1 cache, which only stores a fixed number
     * of favicons in the memory.
     */
    private final LruBitmapMap memoryCache;
    /**
     * Level 2 cache, which scales elastically, the maximum storage size
     * is restricted in this model.
     */
    private final Store diskCache;

    private final IndexDatabase index;
    /**
     * In-memory URL-to-hash map, guarded by synchronizing on the map itself because store and load
     * run on different threads.
     */
    private final Map<String, Long> urlToHash;

    /**
     * Only the disk store is closed; the index and memory cache are left as they are.
     */
    public void close() {
        try {
            diskCache.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private FaviconCache(Context context) {
        try {
            // An IOException while opening becomes an IllegalArgumentException without the cause,
            // so construction fails.
            diskCache = Store.open(context.getDir("favicon", Context.MODE_PRIVATE),
                    1, 1, 10 * 1024 * 1024);
        } catch (IOException e) {
            throw new IllegalArgumentException();
        }

        // LruBitmapMap counts entries, so this allows up to 1048576 bitmaps, not bytes.
        memoryCache = new LruBitmapMap(1024 * 1024, this);
        index = new IndexDatabase(context.getApplicationContext(), "favicon");
        urlToHash = new HashMap<>();
        // Registered after every field is assigned, so Store callbacks find the index ready.
        diskCache.setListener(this);
    }

    public void store(String url, Bitmap favIcon) {
        if (favIcon == null || TextUtils.isEmpty(url)) {
            return;
        }
        // Query and fragment are stripped so store and load agree on the same key.
        url = normalizeUrl(url);

        Long hash = BitmapHasher.hash(favIcon);
        String key = BitmapHasher.toKey(hash);

        // Identical bitmaps stored for different URLs share one hash, so only one memory and disk
        // copy is kept and only the URL mapping is added.
        if (!memoryCache.containsKey(hash)) {
            memoryCache.putBitmap(hash, favIcon);
            writeToDisk(key, favIcon);
        }

        // The index is updated even when the hash is already cached, so a new URL still gets its
        // row.
        index.setHash(url, hash);

        synchronized (urlToHash) {
            urlToHash.put(url, hash);
        }

    }

    public Bitmap load(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        key = normalizeUrl(key);

        // A hit here returns the memory entry directly without falling back to disk; onEvicted
        // removes mappings whose bitmap has left memory.
        synchronized (urlToHash) {
            Long hash = urlToHash.get(key);
            if (hash != null) {
                return memoryCache.get(hash);
            }
        }

        // On a miss the SQLite index is asked for the hash, then the bitmap is read from disk and
        // put back into memory.
        IndexDatabase.HashRecord record = index.getHash(key);
        if (record.found) {
            Bitmap bitmap = readFromDisk(BitmapHasher.toKey(record.hash));
            if (bitmap != null) {
                memoryCache.putBitmap(record.hash, bitmap);
                synchronized (urlToHash) {
                    urlToHash.put(key, record.hash);
                }
            } else {
                // The index points at a hash whose disk entry is gone, so every row with that hash
                // is removed and null is returned.
                try {
                    index.removeByHash(record.hash);
                } catch (SQLiteException e) {
                    Crashlytics.logException(e);
                }
            }

            return bitmap;
        }

        return null;
    }

    /**
     * Same lookup as load, but a memory hit is re-encoded as PNG at quality 100 and a disk hit
     * returns the stored bytes as they are, without refilling memory.
     */
    public byte[] loadBytes(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        key = normalizeUrl(key);

        synchronized (urlToHash) {
            Long hash = urlToHash.get(key);
            Bitmap bitmap = hash != null ? memoryCache.get(hash) : null;
            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                return stream.toByteArray();
            }
        }

        IndexDatabase.HashRecord record = index.getHash(key);

        if (record.found) {
            return readBytesFromDisk(BitmapHasher.toKey(record.hash));

        }

        return null;
    }


    /**
     * Empties the index, then the URL map and the memory cache; the disk store is flushed in
     * between.
     */
    public void clear() {
        index.clear();
        diskCache.flush();

        synchronized (urlToHash) {
            urlToHash.clear();
        }
        memoryCache.clear();
    }


    private String normalizeUrl(String url) {
        int end = url.indexOf('?');
        if (end > -1) {
            url = url.substring(0, end);
        }

        end = url.indexOf('#');
        if (end > -1) {
            url = url.substring(0, end);
        }
        return url;
    }


    /**
     * Locks the store so writes from the background thread and reads from callers never overlap.
     * An existing snapshot means the bitmap is already on disk, and a null editor skips the write;
     * every exception is only printed.
     */
    private void writeToDisk(String key, Bitmap bitmap) {
        synchronized (diskCache) {
            OutputStream out = null;
            try {
                Store.Snapshot snapshot = diskCache.get(key);
                if (snapshot != null) {
                    // The file already exists in the cache.
                    InputStream in = snapshot.getInputStream(0);
                    in.close();
                    return;
                }

                Store.Editor editor = diskCache.edit(key);
                if (editor == null) {
                    return;
                }

                out = editor.newOutputStream(0);

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                editor.commit();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when the key is absent or when BitmapFactory cannot decode the stream.
     */
    private Bitmap readFromDisk(String key) {
        synchronized (diskCache) {
            Bitmap bitmap = null;

            InputStream in = null;
            try {
                Store.Snapshot snapshot = diskCache.get(key);
                if (snapshot == null) {
                    // Not found in disk cache.
                    return null;
                }
                in = snapshot.getInputStream(0);
                if (in != null) {
                    bitmap = BitmapFactory.decodeStream(in);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return bitmap;
        }
    }

    /**
     * Returns the raw stored bytes, or null when the key is absent or reading fails.
     */
    private byte[] readBytesFromDisk(String key) {
        synchronized (diskCache) {
            InputStream in = null;
            try {
                Store.Snapshot snapshot = diskCache.get(key);
                if (snapshot == null) {
                    // Not found in disk cache.
                    return null;
                }
                in = snapshot.getInputStream(0);
                if (in != null) {
                    return StreamUtils.readAll(in);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }
    }

    /**
     * Runs from inside memoryCache's put. It scans every URL entry and removes each one mapped to
     * the evicted hash, comparing unboxed values so equal hashes match even as different Long
     * objects.
     */
    @Override
    public void onEvicted(Long key) {
        long hash = key;
        synchronized (urlToHash) {
            Iterator<Map.Entry<String, Long>> iterator = urlToHash.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Long> next = iterator.next();
                if (hash == next.getValue()) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void onEntryRemoved(String key) {
        // The Store key is turned back into its hash, and every index row with that hash is
        // deleted, so later loads of those URLs miss.
        long hash = BitmapHasher.parseKey(key);
        index.removeByHash(hash);
    }

}
