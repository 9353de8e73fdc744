/*
 * Moves favicon writes onto one low-priority background thread so save returns at once, while load
 * reads straight from the shared FaviconCache on the caller's thread. Each save wraps its key and
 * bitmap in a PendingIcon and queues it; the thread takes icons in order and stores them. shutdown
 * interrupts the thread, which ends its loop.
 */
package com.zenmevio.adblocker.cache;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;

import com.crashlytics.android.Crashlytics;
import com.zenmevio.adblocker.utils.Logger;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * To lighten the blocking of writing the favicon,
 * we put incoming requests to a queue.
 */
public class AsyncFaviconCache {

    private final FaviconCache faviconCache;
    private WriterThread writer;

    public AsyncFaviconCache(Context context) {

        // getInstance returns a shared cache, so several AsyncFaviconCache objects write into the
        // same store.
        faviconCache = FaviconCache.getInstance(context);

        // Started here so save can queue work as soon as construction ends.
        writer = new WriterThread();
        writer.start();
    }

    /**
     * Icons still in the queue are not written; later saves are queued but nothing takes them.
     */
    public void shutdown() {
        writer.interrupt();
    }


    public void save(String key, Bitmap bitmap) {
        // Null input is dropped silently rather than queued.
        if (key == null || bitmap == null) {
            return;
        }
        writer.enqueue(new PendingIcon(key, bitmap));
    }

    private class WriterThread extends Thread {

        /**
         * Unbounded queue, so add never blocks the caller.
         */
        private final LinkedBlockingQueue<PendingIcon> queue = new LinkedBlockingQueue<>();

        void enqueue(PendingIcon icon) {
            queue.add(icon);

        }

        @Override
        public void run() {
            setPriority(MIN_PRIORITY);
            for (;;) {
                try {
                    // take waits while the queue is empty; an interrupt during that wait throws
                    // InterruptedException and stops the thread.
                    PendingIcon icon = queue.take();
                    write(icon);
                } catch (InterruptedException e) {
                    Logger.log("Speed dial", "thread stop");
                    return;
                } catch (SQLiteException e) {
                    // The index could not be written (a full disk, say): that icon is lost, the
                    // thread goes on with the next.
                    Crashlytics.logException(e);
                }
            }

        }

        private void write(PendingIcon icon) {
            faviconCache.store(icon.url, icon.bitmap);
        }
    }

    private static final class PendingIcon {

        private final String url;
        private final Bitmap bitmap;

        PendingIcon(String url, Bitmap bitmap) {
            this.url = url;
            this.bitmap = bitmap;
        }
    }


    /**
     * A synchronous read, so an icon still waiting in the queue is not yet visible here.
     */
    public Bitmap load(String key) {
        return faviconCache.load(key);
    }
}
