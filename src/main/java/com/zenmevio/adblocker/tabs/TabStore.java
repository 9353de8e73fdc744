/*
 * Keeps the ordered list of open tabs and persists it in the app-private "tabs" directory. That
 * directory holds a JSON index of each tab's metadata, a "current" file with the selected
 * position, and, per tab, a file named by its identity id with the parcelled web view Bundle plus
 * an "<id>_thumb" JPEG. The constructor reads the index and decodes thumbnails, so the list is
 * ready once the store exists. addTab, insertTab, moveTab and swapTabs change only memory and need
 * a later saveIndex; removals write the index and delete the tab's files at once. I/O errors are
 * logged or printed rather than thrown.
 */
package com.zenmevio.adblocker.tabs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.zenmevio.adblocker.BrowserActivity;
import com.zenmevio.adblocker.utils.BitmapUtils;
import com.zenmevio.adblocker.utils.ErrorLogger;
import com.zenmevio.adblocker.utils.FileUtils;
import com.zenmevio.adblocker.utils.JsonFactoryHolder;
import com.zenmevio.adblocker.utils.ListUtils;
import com.zenmevio.adblocker.utils.StreamUtils;
import com.zenmevio.adblocker.webkit.BrowserWebView;
import com.zenmevio.adblocker.webkit.WebViewStates;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class TabStore {
    /**
     * Created by getDir if absent; every file this class reads or writes sits directly inside it.
     */
    private final File tabDir;
    /**
     * Tab order as positions are counted by the methods below; it reaches disk only through
     * saveIndex.
     */
    private List<TabState> tabs;
    /**
     * May stay null, in which case createTabView skips the callback.
     */
    private WebViewCreatedListener webViewCreatedListener;

    public TabStore(@NonNull Context context) {
        tabDir = context.getDir("tabs", Context.MODE_PRIVATE);

        // A missing or unreadable index gives an empty list, because readIndex catches the
        // IOException.
        tabs = readIndex(new File(tabDir, "index"));
        // Runs after the list is filled, since each thumbnail file is found by its tab's identity
        // id.
        loadThumbnails();
    }

    public void addTab(@NonNull TabState tab) {
        // Memory only; the index file is unchanged until saveIndex runs.
        tabs.add(tab);
    }

    public void insertTab(int index, @NonNull TabState tab) {
        // index must lie in 0..getTabCount(), or ArrayList throws IndexOutOfBoundsException.
        tabs.add(index, tab);
    }

    @NonNull
    public TabState getTab(int index) {
        return tabs.get(index);
    }

    public int indexOfTabId(long identityId) {
        // Linear scan that returns the first position whose identity id matches, or -1 when none
        // does.
        for (int i = 0; tabs.size() > i; i++) {
            if (tabs.get(i).getIdentityId() == identityId) {
                return i;
            }
        }
        return -1;
    }

    public int getTabCount() {
        return tabs.size();
    }

    @NonNull
    public TabState removeTab(int position) {
        // The index is rewritten without the tab before its bundle and thumbnail files are
        // deleted.
        TabState removedTab = tabs.remove(position);
        saveIndex();
        deleteTabFiles(removedTab);
        return removedTab;
    }

    public void removeUnpinnedTabs(@NonNull TabRemovedListener listener) {
        // position counts every visited tab, so the listener gets each tab's index from before
        // this call: for [A pinned, B, C pinned, D], B and D are reported as 1 and 3.
        int position = 0;
        for (Iterator<TabState> iterator = tabs.iterator(); iterator.hasNext();) {
            final TabState tab = iterator.next();
            if (!(tab.isPinned())) {
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                iterator.remove();
                deleteTabFiles(tab);
                listener.onTabRemoved(position, tab.getIdentityId());
            }
            position++;
        }
        // One index write after the loop covers every removal.
        saveIndex();
    }

    public void moveTab(int fromPosition, int toPosition) {
        // Memory only, like swapTabs; persist with saveIndex.
        ListUtils.move(tabs, fromPosition, toPosition);
    }

    public void swapTabs(int position1, int position2) {
        Collections.swap(tabs, position1, position2);
    }

    @NonNull
    public List<TabState> getTabs() {
        // Shallow copy: callers can change the returned list without reordering the store, but
        // they share the TabState objects.
        return new ArrayList<>(tabs);
    }

    public int findTabIndex(long identityId) {
        for (int i = 0; tabs.size() > i; i++) {
            if (tabs.get(i).getIdentityId() == identityId) {
                return i;
            }
        }
        return -1;
    }

    public void saveIndex() {
        writeIndex(new File(tabDir, "index"), tabs);
        // Only thumbnails whose changed flag is set are written.
        saveThumbnails();
    }

    @Nullable
    public TabView createTabView(@NonNull BrowserActivity activity, @Nullable TabState state, View background) {

        // A null state returns null without touching disk.
        if (state == null) {
            return null;
        }

        final File file = new File(tabDir, Long.toString(state.getIdentityId()));
        // Falls back to an empty Bundle when the tab has no readable state file.
        final Bundle bundle = readBundle(file);
        // The same bundle goes to createWebView here and to restoreState below.
        final BrowserWebView webView = activity.createWebView(WebViewStates.fromBundle(bundle));
        webView.setIdentityId(state.getIdentityId());

        final TabView tabView = state.createTabView(webView, background);

        // The listener runs after the TabView exists but before restoreState, so it sees the web
        // view before its saved state is restored.
        if (webViewCreatedListener != null) {
            webViewCreatedListener.onWebViewCreated(tabView);
        }

        webView.restoreState(bundle);
        return tabView;
    }

    @NonNull
    public TabState saveTabState(@NonNull TabView tabView) {
        final TabState tabState = tabView.getState();
        // Writes the whole index and any changed thumbnails before this tab's web view bundle.
        saveIndex();
        final Bundle outState = new Bundle();
        tabView.webView.saveState(outState);
        writeBundle(new File(tabDir, Long.toString(tabState.getIdentityId())), outState);
        return tabState;
    }

    private void loadThumbnails() {
        for (TabState tab : tabs) {
            final byte[] data = readThumbnail(tab.getIdentityId());
            if (data != null) {
                try {
                    // decodeByteArray returns null for data it cannot decode, and that null is
                    // passed to setThumbnail.
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    tab.setThumbnail(bitmap);
                } catch (OutOfMemoryError error) {
                    System.gc();
                }
            }
        }
    }

    // Writes the thumbnails that changed since the last save as JPEG files
    private void saveThumbnails() {
        for (TabState tab : tabs) {
            if (tab.isThumbnailChanged()) {
                final byte[] data = BitmapUtils.compress(tab.getThumbnail(),
                        Bitmap.CompressFormat.JPEG, 75);
                if (data != null) {
                    writeThumbnail(tab.getIdentityId(), data);
                }
                // Cleared even when compress returned null, so that thumbnail is not written again
                // until it changes.
                tab.setThumbnailChanged(false);
            }
        }
    }

    private void writeThumbnail(long identityId, @NonNull byte[] data) {
        // Overwrites any earlier thumbnail for the same id.
        try (FileOutputStream output = new FileOutputStream(new File(tabDir, Long.toString(identityId) + "_thumb"))) {
            output.write(data);
        } catch (IOException e) {
            ErrorLogger.log(e);
        }
    }

    @Nullable
    public byte[] readThumbnail(long identityId) {
        final File file = new File(tabDir, Long.toString(identityId) + "_thumb");
        // Returns null for a tab without a thumbnail file, and also on read errors.
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream input = new FileInputStream(file);
                BufferedInputStream buffered = new BufferedInputStream(input)) {
            return StreamUtils.readAll(buffered);
        } catch (IOException e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    private void deleteTabFiles(@NonNull TabState tabState) {
        final String identityId = Long.toString(tabState.getIdentityId());
        // delete() results are ignored, so a missing file is not an error.
        new File(tabDir, identityId).delete();
        new File(tabDir, identityId + "_thumb").delete();
    }

    @NonNull
    private Bundle readBundle(@NonNull final File file) {
        if (file.exists()) {
            try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
                final Parcel parcel = Parcel.obtain();
                final byte[] bytes = StreamUtils.readAll(inputStream);
                parcel.unmarshall(bytes, 0, bytes.length);
                // Rewinds after unmarshall; without this readBundle would start at the end of the
                // data.
                parcel.setDataPosition(0);

                Bundle bundle = parcel.readBundle(Bundle.class.getClassLoader());
                parcel.recycle();
                // Yields an empty Bundle when the parcel holds a null bundle.
                if (bundle == null) {
                    bundle = new Bundle();
                }
                return bundle;
            } catch (IOException | IllegalArgumentException e) {
                ErrorLogger.log(e);
            }
        }
        return new Bundle();
    }

    /**
     * Stores a bundle for a tab id without touching the index.
     */
    void writeTabState(long identityId, @NonNull Bundle outState) {
        final File file = new File(tabDir, Long.toString(identityId));
        writeBundle(file, outState);
    }

    private void writeBundle(@NonNull final File file, @NonNull final Bundle bundle) {
        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(file))) {
            final Parcel parcel = Parcel.obtain();
            // Produces the raw Parcel bytes that readBundle unmarshals again.
            parcel.writeBundle(bundle);
            output.write(parcel.marshall());
            parcel.recycle();
        } catch (IOException e) {
            ErrorLogger.log(e);
        }
    }

    public void clearAll() {
        // Removes the whole tab directory with all its files; the in-memory list is left as it is.
        FileUtils.delete(tabDir);
    }

    public void setWebViewCreatedListener(WebViewCreatedListener listener) {
        webViewCreatedListener = listener;
    }

    @NonNull
    private List<TabState> readIndex(@NonNull File indexFile) {
        final List<TabState> tabs = new ArrayList<>();

        try (JsonParser parser = JsonFactoryHolder.getFactory().createParser(indexFile)) {
            // If the first token is not an array start, the empty list is returned.
            if (parser.nextToken() == JsonToken.START_ARRAY) {

                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    if (parser.getCurrentToken() == JsonToken.START_OBJECT) {

                        TabState tab = new TabState();

                        while (parser.nextToken() != JsonToken.END_OBJECT) {
                            final String name = parser.getCurrentName();
                            // Moves from the field name to its value before the switch reads it.
                            parser.nextToken();
                            if (name != null) {
                                switch (name) {
                                    case "id":
                                        tab.setIdentityId(parser.getLongValue());
                                        break;
                                    case "url":
                                        tab.setUrl(parser.getValueAsString());
                                        break;
                                    case "title":
                                        tab.setTitle(parser.getValueAsString());
                                        break;
                                    case "type":
                                        tab.setIndex(parser.getIntValue());
                                        break;
                                    case "parent":
                                        tab.setTimestamp(parser.getLongValue());
                                        break;
                                    case "nav":
                                        tab.setLocked(parser.getBooleanValue());
                                        break;
                                    case "pin":
                                        tab.setPinned(parser.getBooleanValue());
                                        break;
                                    default:
                                        // skipChildren skips a nested object or array value whole;
                                        // for a scalar it does nothing, and the next nextToken
                                        // moves past it.
                                        parser.skipChildren();
                                }
                            }
                        }
                        // Keys absent from the object leave TabState's defaults in place.
                        tabs.add(tab);

                    } else {
                        // Array elements that are not objects are skipped.
                        parser.skipChildren();
                    }
                }
            }
        } catch (IOException e) {
            // The tabs completed before an error are still returned.
            e.printStackTrace();
        }

        return tabs;
    }

    private void writeIndex(@NonNull File indexFile, @NonNull List<TabState> tabs) {

        // Creating a generator on the file replaces its contents, so each save rewrites the full
        // index.
        try (JsonGenerator generator = JsonFactoryHolder.getFactory().createGenerator(
                indexFile, JsonEncoding.UTF8)) {
            generator.writeStartArray();

            for (TabState tab : tabs) {
                generator.writeStartObject();
                generator.writeNumberField("id", tab.getIdentityId());
                generator.writeStringField("url", tab.getUrl());
                generator.writeStringField("title", tab.getTitle());
                // Keys pair with readIndex: "type" holds getIndex, "parent" getTimestamp and "nav"
                // isLocked.
                generator.writeNumberField("type", tab.getIndex());
                generator.writeNumberField("parent", tab.getTimestamp());
                generator.writeBooleanField("nav", tab.isLocked());
                generator.writeBooleanField("pin", tab.isPinned());
                generator.writeEndObject();
            }

            generator.writeEndArray();
            generator.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the "current" file is absent or unreadable, or has no "current" key.
     */
    public int readCurrentIndex() {
        int index = 0;
        try (JsonParser parser = JsonFactoryHolder.getFactory().createParser(
                new File(tabDir, "current"))) {
            if (parser.nextToken() == JsonToken.START_OBJECT) {

                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    final String name = parser.getCurrentName();
                    parser.nextToken();
                    if ("current".equals(name)) {
                        index = parser.getIntValue();
                    }
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return index;
    }

    public void writeCurrentIndex(int index) {
        // Writes {"current": index}, replacing the previous file.
        try (JsonGenerator generator = JsonFactoryHolder.getFactory().createGenerator(
                new File(tabDir, "current"), JsonEncoding.UTF8)) {
            generator.writeStartObject();
            generator.writeNumberField("current", index);
            generator.writeEndObject();
            generator.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once per removed tab by removeUnpinnedTabs.
     */
    public interface TabRemovedListener {
        void onTabRemoved(int position, long identityId);
    }
}
