/*
 * Declares what the browser expects from its tab collection: lookup by position, timestamp or
 * identity id; adding, closing, moving and restoring tabs; pinned and locked queries; pausing,
 * resuming and releasing tabs; saving and restoring the whole set; and a listener for created web
 * views. TabManagerFactory supplies the implementation.
 */
package com.zenmevio.adblocker.tabs;

import android.view.View;

import com.zenmevio.adblocker.webkit.BrowserWebView;

import java.util.List;

public interface TabManager {
	boolean isEmpty();
	boolean isInitialized();

	int getCurrentIndex();
	TabView getCurrentTab();
	int getTabCount();

	int getTabLimit();
	TabView getTabView(int index);
	TabState getTabState(int index);
	List<TabView> getTabs();

	void addTab(TabView view);
	void removeTab(TabView view);
	void clearTabs();
	void refreshTabs();

	void pauseTabs();
	void resumeTabs();
	void releaseTabs();

	boolean isPrivateMode();

	TabView createTab(BrowserWebView webView);
	TabView createTabView(BrowserWebView webView, View view);
	void saveTabs();
	void restoreTabs();

	void openUrl(String url);

	void setWebViewCreatedListener(WebViewCreatedListener listener);

	void closeTab(int index);

	void setTabView(int index, TabView tabView);

	int indexDistance(int currentIndex, int newIndex);

	boolean isTabPinned(int index);

	boolean isTabLocked(int index);

	void moveTab(int fromPosition, int toPosition);

	void setCurrentIndex(int index);

	public int indexOfTimestamp(long timestamp);

	int indexOfIdentity(long identityId);

	TabState getTabStateById(long identityId);

	TabView findTab(long identityId);

	void restoreTab(TabView tab);
}
