/*
 * Produces small tab preview bitmaps, 104 by 82 scaled by display density, from a tab's web view
 * and caches them in a BitmapCache keyed by page URL. updateThumbnail is the entry point: once a
 * page has finished, it reuses a cached bitmap or posts a render 100 ms later on the web view's
 * view. A capture that fails because the view has no width yet marks the tab render-pending.
 */
package com.zenmevio.adblocker.tabs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenmevio.adblocker.utils.cache.BitmapCache;
import com.zenmevio.adblocker.utils.ClipboardUtils;
import com.zenmevio.adblocker.webkit.BrowserWebView;

class ThumbnailRenderer {
    /**
     * Pixel size, fixed at construction from the display density.
     */
    private final int thumbWidth, thumbHeight;
    /**
     * Keyed by URL string, so tabs on the same URL share one cached bitmap.
     */
    private BitmapCache bitmapCache;

    ThumbnailRenderer(@NonNull Context context) {
        final float density = ClipboardUtils.getDensity(context);
        // Rounded to whole pixels: at density 2.0 this is 164, and the width below is 208.
        thumbHeight = (int) (82.0f * density + 0.5f);
        thumbWidth = (int) (104.0f * density + 0.5f);
        bitmapCache = new BitmapCache(2097152);
    }

    void updateThumbnail(@Nullable final TabView tabView) {
        // Nothing happens until the page has finished loading.
        if (tabView != null && tabView.isPageFinished()) {
            // A refresh request first tries the cached bitmap for the current URL.
            if (tabView.needsRefresh()) {
                loadThumbnail(tabView);
            } else if (tabView.isThumbnailEmpty()) {
                scheduleRender(tabView);
                // Cleared once a render is scheduled; renderThumbnail sets it again if the capture
                // fails.
                tabView.setRenderPending(false);
            } else {
                // The tab already has a thumbnail and no refresh was asked for.
                tabView.setRenderPending(false);
            }
        }
    }

    void removeCachedThumbnail(@NonNull String url) {
        bitmapCache.removeBitmap(url);
    }

    private void loadThumbnail(@NonNull final TabView tabView) {
        final Bitmap bitmap = bitmapCache.getBitmap(tabView.getUrl());
        if (bitmap != null) {
            tabView.setThumbnail(bitmap);
        } else {
            scheduleRender(tabView);
        }
    }

    private void scheduleRender(@NonNull final TabView tabView) {
        // Renders 100 ms later through the view's message queue rather than inline.
        tabView.webView.getView().postDelayed(() -> renderThumbnail(tabView), 100);
    }

    private void renderThumbnail(@NonNull final TabView tabView) {
        Bitmap bitmap = captureWebView(tabView.webView);
        if (bitmap != null) {
            // The same Bitmap instance is both cached and shown on the tab.
            bitmapCache.putBitmap(tabView.getUrl(), bitmap);
            tabView.setThumbnail(bitmap);
        } else {
            // Capture failed because the view has no width, so the tab stays marked for another
            // render.
            tabView.setRenderPending(true);
        }
    }

    void refreshThumbnail(@NonNull final TabView tabView) {
        loadThumbnail(tabView);
    }

    public void clearCache() {
        bitmapCache.clear();
    }

    // Draws the visible part of the page, scaled down, into a thumbnail bitmap
    @Nullable
    private Bitmap captureWebView(BrowserWebView webView) {
        final int measuredWidth = webView.getWebView().getMeasuredWidth();
        // Page height that matches the thumbnail aspect ratio; width 1080 with a 208x164 thumbnail
        // gives 852. It is used only in the zero check.
        final int measuredHeight = (int) ((float) measuredWidth / thumbWidth * thumbHeight + 0.5f);
        if (measuredWidth <= 0 || measuredHeight <= 0) {
            return null;
        }

        // Maps the page width onto the bitmap width. With width 1080 and thumbWidth 208 the scale
        // is about 0.193, so a scrollY of 500 gives offsetY 96.
        final float scaleValue = (float) thumbWidth / measuredWidth;
        final int offsetY = (int) (webView.getWebView().getScrollY() * scaleValue + 0.5f);
        final int offsetX = (int) (webView.getWebView().getScrollX() * scaleValue + 0.5f);
        // RGB_565 uses two bytes per pixel, so 208x164 takes 68,224 bytes.
        final Bitmap thumbnailBitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.RGB_565);
        final Canvas thumbnailCanvas = new Canvas(thumbnailBitmap);

        // Translate by the scaled scroll offset, then clip a thumbnail-sized window at that
        // offset, so the scaled visible region lands at 0,0.
        thumbnailCanvas.translate(-offsetX, -offsetY);
        thumbnailCanvas.clipRect(offsetX, offsetY, thumbWidth + offsetX, thumbHeight + offsetY);
        thumbnailCanvas.scale(scaleValue, scaleValue, 0, 0);
        webView.getWebView().draw(thumbnailCanvas);

        return thumbnailBitmap;
    }
}
