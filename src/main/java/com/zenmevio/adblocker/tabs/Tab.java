/*
 * Holds one browser tab: a web view paired with a TabState that stores its URL, title, index,
 * identity and flags such as pinned, locked and active. Page events from the web view update that
 * state. A loading bit, the last content index, a saved page version and a thumbnail hash live
 * only on this object, so callers can ask whether the tab needs a new thumbnail or whether its
 * page changed.
 */
package com.zenmevio.adblocker.tabs;

import android.graphics.Bitmap;

import com.zenmevio.adblocker.utils.cache.BitmapHasher;
import com.zenmevio.adblocker.webkit.BrowserWebView;

public class Tab {
	/**
	 * Bit in flags, set when a page starts and cleared when it finishes.
	 */
	public static final int FLAG_LOADING = 1;

	protected int flags;

	/* Local data */
	private long thumbnailHash;
	private boolean hasThumbnail;
	private int lastIndex;
	private int savedVersion;

	private TabState state;

	public int index = -1;

	public final BrowserWebView webView;

	public Tab(BrowserWebView webView, TabState state) {
		this.webView = webView;
		this.state = state;
	}

	/**
	 * Copies the web view's identity id into a fresh state so state and view stay matched.
	 */
	public Tab(BrowserWebView webView) {
		this(webView, new TabState());
		state.setIdentityId(webView.getIdentityId());
	}

	public int getTabIndex() {
		return state.getIndex();
	}

	public void setTabIndex(int index) {
		state.setIndex(index);
	}

	public long getTimestamp() {
		return state.getTimestamp();
	}

	public void setTimestamp(long timestamp) {
		state.setTimestamp(timestamp);
	}

	public String getLabel() {
		return state.getDisplayName();
	}

	public String getUrl() {
		return state.getUrl();
	}

	public void setUrl(String url) {
		state.setUrl(url);
	}

	public String getTitle() {
		return state.getTitle();
	}

	public void setTitle(String title) {
		state.setTitle(title);
	}

	public TabState getState() {
		return state;
	}

	public long getIdentityId() {
		return state.getIdentityId();
	}

	public boolean isLoading() {
		return (flags & FLAG_LOADING) != 0;
	}

	public void setLoading(boolean loading) {
		if (loading)
			flags |= FLAG_LOADING;
		else
			flags &= ~FLAG_LOADING;
	}

	public boolean isLocked() {
		return state.isLocked();
	}

	public void setLocked(boolean locked) {
		state.setLocked(locked);
	}

	public void onPageStarted(String url, Bitmap favicon) {
		flags |= FLAG_LOADING;
		index = 0;
		state.setUrl(url);
		state.setDisplayName(url);
		state.setTitle(null);
	}

	public void onPageFinished(BrowserWebView webView, String original) {
		flags &= ~FLAG_LOADING;
		String url = webView.getUrl();
		state.setUrl(url);
		// The display name takes the web view's original URL while url takes the current one, so
		// after a redirect the two differ.
		state.setDisplayName(webView.getOriginalUrl());
		state.setTitle(webView.getTitle());
	}

	public void onReceivedTitle(String title) {
		state.setTitle(title);
	}

	public void copyFrom(Tab other) {
		index = other.index;
		state.setTitle(other.getTitle());
		state.setUrl(other.getUrl());
		state.setDisplayName(other.getLabel());

		setLoading(other.isLoading());
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void deactivate() {
		state.setActive(false);
	}

	public boolean isActive() {
		return state.isActive();
	}

	/**
	 * Reads the content index and stores it, so a second call with no new content returns false
	 * unless the state is inactive; each check consumes the change it reports.
	 */
	public boolean needsRefresh() {
		int lastIndex = webView.getContentIndex();
		int oldIndex = this.lastIndex;

		this.lastIndex = lastIndex;
		return oldIndex != this.lastIndex || !state.isActive();
	}

	public void setThumbnail(Bitmap bitmap) {
		state.setThumbnail(bitmap);
		state.setActive(true);

		thumbnailHash = BitmapHasher.hash(bitmap);
		hasThumbnail = true;
	}

	public boolean isThumbnailEmpty() {
		// True only once a thumbnail was set and its hash came out zero.
		return hasThumbnail && thumbnailHash == 0;
	}

	public void setHasThumbnail(boolean hasThumbnail) {
		this.hasThumbnail = hasThumbnail;
	}

	public void saveVersion() {
		savedVersion = webView.getPageVersion();
	}

	public boolean hasVersionChanged() {
		return savedVersion != webView.getPageVersion();
	}

	public boolean isPinned() {
		return state.isPinned();
	}

	public void setPinned(boolean pinned) {
		state.setPinned(pinned);
	}
}
