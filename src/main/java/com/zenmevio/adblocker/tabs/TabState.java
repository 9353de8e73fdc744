/*
 * Serializable record of a tab's data, shared by reference with the Tab objects built from it, so
 * changes made through a Tab land here. It holds URL, display name, title, identity, timestamp,
 * index, lock, pin, active and thumbnail fields. The index, identity, timestamp and
 * thumbnail-changed setters are package-private.
 */
package com.zenmevio.adblocker.tabs;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.zenmevio.adblocker.webkit.BrowserWebView;

import java.io.Serializable;

public class TabState implements Serializable {
	private String url;
	private String displayName;
	private String title;
	private long identityId;
	private long timestamp;
	private boolean locked;
	private boolean pinned;
	private boolean active;
	private boolean thumbnailChanged;
	private int index;
	private Bitmap thumbnail;

	public TabState() {
	}

	public TabState(String url, String title, int index, long identityId, long timestamp) {
		// Null becomes an empty string; the no-argument constructor leaves url null instead.
		if (url != null)
			this.url = url;
		else
			this.url = "";
		this.title = title;
		this.index = index;
		this.identityId = identityId;
		this.timestamp = timestamp;
	}

	public String getUrl() {
		Log.d("url debug getUrl()", "getUrl():" + url);
		return url;
	}

	public String getDisplayName() {
		// Falls back to the URL while no display name has been set.
		return displayName != null ? displayName : url;
	}

	public String getTitle() {
		return title;
	}

	public int getIndex() {
		return index;
	}

	public long getIdentityId() {
		return identityId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	void setIndex(int index) {
		this.index = index;
	}

	void setIdentityId(long identityId) {
		this.identityId = identityId;
	}

	void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setUrl(String url) {
		Log.d("url debug setUrl()", "setUrl():" + url);
		if (url != null && url.startsWith("file://")) {
			return;
		}
		if (url != null)
			this.url = url;
		else
			this.url = "";
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Tab createTab(BrowserWebView webView) {
		// Gives the web view this state's identity before wrapping both, so a restored tab keeps
		// its identity.
		webView.setIdentityId(identityId);
		return new Tab(webView, this);
	}

	public TabView createTabView(BrowserWebView webView, View view) {
		webView.setIdentityId(identityId);
		return new TabView(webView, view, this);
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	public boolean isThumbnailChanged() {
		return thumbnailChanged;
	}

	/**
	 * Set true by setActive(true); only this package-private setter clears it.
	 */
	void setThumbnailChanged(boolean thumbnailChanged) {
		this.thumbnailChanged = thumbnailChanged;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
		// Activating also marks the thumbnail changed, while deactivating leaves that unchanged.
		if (active)
			thumbnailChanged = true;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isPinned() {
		return pinned;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}
}
