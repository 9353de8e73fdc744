/*
 * Three places hold the tab order and must stay aligned by index: the TabStore's states,
 * stripViews and the strip's children. Every add, remove and move updates all three in step. Web
 * views live in liveTabs, keyed by identity id. getTabView rebuilds a missing web view, and adding
 * it can push another tab out through onEvict. currentIndex is the only selection state:
 * setCurrentIndex puts that tab's web view into the container and re-themes the strip. restoreTabs
 * builds the strip views that getTabView later pairs with rebuilt web views, so it runs before
 * tabs are shown.
 */
package com.zenmevio.adblocker.tabs;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zenmevio.adblocker.BrowserActivity;
import com.zenmevio.adblocker.R;
import com.zenmevio.adblocker.utils.ListUtils;
import com.zenmevio.adblocker.webkit.BrowserWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The tabs of the browser screen: their states and files in a TabStore, a strip view per tab, and
 * live web views for at most getTabLimit() of them. A tab whose web view was evicted is rebuilt
 * from its saved state when it is shown again.
 */
public class TabManagerImpl implements TabManager, LruTabCache.EvictionListener<TabView> {
	/**
	 * Capacity of liveTabs, so at most this many tabs hold a web view at once. The other tabs keep
	 * only their saved state and strip view.
	 */
	private static final int TAB_LIMIT = 4;

	private final BrowserActivity activity;
	private final TabStore store;
	/**
	 * Keyed by identity id rather than position, so moves and removals leave its entries valid.
	 * This class is its eviction listener.
	 */
	private final LruTabCache<TabView> liveTabs = new LruTabCache<>(TAB_LIMIT, this);
	private final ThumbnailRenderer thumbnails;
	private final TabIconUpdater iconUpdater;
	/** Strip views in tab order; each one's tag is its TabState. */
	private final List<View> stripViews = new ArrayList<>();
	private final ViewGroup strip;
	private final ViewGroup container;
	/**
	 * Stays -1 while no tab is selected, as after clearTabs and while afterRemoval picks the next
	 * tab.
	 */
	private int currentIndex = -1;
	private boolean initialized;

	public TabManagerImpl(BrowserActivity activity) {
		this.activity = activity;
		store = new TabStore(activity);
		thumbnails = new ThumbnailRenderer(activity);
		iconUpdater = new TabIconUpdater(activity);
		strip = activity.findViewById(R.id.tabStrip);
		container = activity.findViewById(R.id.webContainer);
	}

	@Override
	public void onEvict(TabView tab) {
		// The state is saved before the web view is destroyed, because getTabView later rebuilds
		// the tab from that saved state.
		store.saveTabState(tab);
		container.removeView(tab.webView);
		tab.webView.destroy();
	}

	@Override
	public boolean isEmpty() {
		return store.getTabCount() == 0;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public int getCurrentIndex() {
		return currentIndex;
	}

	@Override
	public TabView getCurrentTab() {
		return currentIndex < 0 ? null : getTabView(currentIndex);
	}

	@Override
	public int getTabCount() {
		return store.getTabCount();
	}

	@Override
	public int getTabLimit() {
		return TAB_LIMIT;
	}

	@Override
	public TabView getTabView(int index) {
		TabState state = store.getTab(index);
		TabView tab = liveTabs.get(state.getIdentityId());
		// A tab whose web view was evicted gets a new one built from its state, reusing its
		// existing strip view so the strip does not change. Putting it into the cache can evict
		// another tab.
		if (tab == null) {
			tab = store.createTabView(activity, state, stripViews.get(index));
			liveTabs.put(state.getIdentityId(), tab);
		}
		return tab;
	}

	@Override
	public TabState getTabState(int index) {
		return store.getTab(index);
	}

	/** The tabs that have a live web view, in tab order. */
	@Override
	public List<TabView> getTabs() {
		List<TabView> tabs = new ArrayList<>();
		for (TabState state : store.getTabs()) {
			// peekTab keeps this listing from changing which tab is evicted next.
			TabView tab = peekTab(state.getIdentityId());
			if (tab != null)
				tabs.add(tab);
		}
		return tabs;
	}

	/** Adds the tab after the last one and shows it. */
	@Override
	public void addTab(TabView view) {
		TabState state = view.getState();
		// indexOfTimestamp matches on this timestamp later.
		state.setTimestamp(System.currentTimeMillis());
		// The store, stripViews and the strip all get the tab at the last position, so they stay
		// aligned before setCurrentIndex reads them.
		store.addTab(state);
		stripViews.add(view.getView());
		strip.addView(view.getView());
		liveTabs.put(state.getIdentityId(), view);
		setCurrentIndex(store.getTabCount() - 1);
	}

	@Override
	public void removeTab(TabView view) {
		// A negative index from the lookup is ignored by closeTab.
		closeTab(indexOfIdentity(view.getIdentityId()));
	}

	@Override
	public void clearTabs() {
		// Goes from the last index down, so each removal leaves the lower indexes valid. Unlike
		// closeTab, it skips the lock check and opens no replacement tab.
		for (int i = store.getTabCount() - 1; i >= 0; i--)
			discard(i);
		currentIndex = -1;
	}

	@Override
	public void refreshTabs() {
		iconUpdater.updateIcons(stripViews, store.getTabs());
		applyThemes();
	}

	@Override
	public void pauseTabs() {
		// Only live tabs are paused; evicted tabs have no web view.
		for (TabView tab : getTabs())
			tab.webView.onPause();
		thumbnails.updateThumbnail(getCurrentTab());
		saveTabs();
	}

	@Override
	public void resumeTabs() {
		for (TabView tab : getTabs())
			tab.webView.onResume();
		refreshTabs();
	}

	@Override
	public void releaseTabs() {
		// After this, getTabView rebuilds any tab from its saved state.
		for (TabView tab : getTabs())
			tab.webView.destroy();
		liveTabs.clear();
		thumbnails.clearCache();
	}

	@Override
	public boolean isPrivateMode() {
		TabView tab = getCurrentTab();
		// False when no tab is selected.
		return tab != null && tab.isPrivate();
	}

	@Override
	public TabView createTab(BrowserWebView webView) {
		// Inflated against the strip to get its layout parameters, but not attached; addTab
		// attaches it.
		return createTabView(webView, LayoutInflater.from(activity).inflate(R.layout.tab, strip, false));
	}

	@Override
	public TabView createTabView(BrowserWebView webView, View view) {
		TabView tab = new TabView(webView, view);
		// The strip view is tagged and wired before the tab joins the store, and its click
		// handlers resolve the index by identity whenever they run.
		bindStripView(view, tab.getState());
		return tab;
	}

	@Override
	public void saveTabs() {
		// Only live tabs have state to write here; onEvict already saved the evicted ones.
		for (TabView tab : getTabs())
			store.saveTabState(tab);
		store.saveIndex();
		// The selection is written separately, so restoreTabs can select the same tab again.
		store.writeCurrentIndex(currentIndex);
	}

	@Override
	public void restoreTabs() {
		for (TabState state : store.getTabs()) {
			View view = LayoutInflater.from(activity).inflate(R.layout.tab, strip, false);
			TextView title = view.findViewById(R.id.textView);
			// A tab without a title shows its URL.
			title.setText(state.getTitle() != null ? state.getTitle() : state.getUrl());
			bindStripView(view, state);
			stripViews.add(view);
			strip.addView(view);
		}
		initialized = true;
		// Tab icons need the strip's size, which it has only after its first layout.
		strip.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed on its first call, so the icons are refreshed once after the first
				// layout and not on every later one.
				strip.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				refreshTabs();
			}
		});
		if (!isEmpty())
			setCurrentIndex(Math.max(0, Math.min(store.readCurrentIndex(), store.getTabCount() - 1)));
	}

	@Override
	public void openUrl(String url) {
		TabView tab = getCurrentTab();
		if (tab != null)
			tab.webView.loadUrl(url);
	}

	@Override
	public void setWebViewCreatedListener(WebViewCreatedListener listener) {
		store.setWebViewCreatedListener(listener);
	}

	/** Closes the tab unless it is locked; the last tab closed leaves a new empty one. */
	@Override
	public void closeTab(int index) {
		// Indexes out of range and locked tabs are left alone.
		if (index < 0 || index >= store.getTabCount() || store.getTab(index).isLocked())
			return;
		discard(index);
		// Closing a tab before the current one shifts the current index down: current 3, close 1
		// gives 2. Closing the current tab keeps its index, so the tab that slid into that place
		// is shown, or the new last tab when the last one was closed.
		afterRemoval(index < currentIndex ? currentIndex - 1 : currentIndex);
	}

	private void discard(int index) {
		// The tab is removed from the cache directly instead of being evicted, so its state is not
		// saved.
		TabView live = liveTabs.remove(store.getTab(index).getIdentityId());
		if (live != null) {
			container.removeView(live.webView);
			live.webView.destroy();
		}
		store.removeTab(index);
		// stripViews loses the same index as the store, which is why clearTabs walks downward.
		strip.removeView(stripViews.remove(index));
	}

	private void afterRemoval(int newIndex) {
		// Cleared first, so nothing points at a removed tab while the next one is chosen.
		currentIndex = -1;
		if (isEmpty())
			activity.newTab(null);
		else
			setCurrentIndex(Math.max(0, Math.min(newIndex, store.getTabCount() - 1)));
	}

	@Override
	public void setTabView(int index, TabView tabView) {
		liveTabs.put(store.getTab(index).getIdentityId(), tabView);
		// Re-showing the current tab swaps the new web view into the container in place of the old
		// one.
		if (index == currentIndex)
			setCurrentIndex(index);
	}

	@Override
	public int indexDistance(int currentIndex, int newIndex) {
		// Uses its parameters, not the field of the same name: from 5 to 2 the distance is 3.
		return Math.abs(newIndex - currentIndex);
	}

	@Override
	public boolean isTabPinned(int index) {
		return store.getTab(index).isPinned();
	}

	@Override
	public boolean isTabLocked(int index) {
		return store.getTab(index).isLocked();
	}

	@Override
	public void moveTab(int fromPosition, int toPosition) {
		// The selected tab is remembered by identity, because its index can change with the move.
		long current = currentIndex < 0 ? -1 : store.getTab(currentIndex).getIdentityId();
		store.moveTab(fromPosition, toPosition);
		ListUtils.move(stripViews, fromPosition, toPosition);
		// The strip child is moved by removing and re-inserting it, as ListUtils.move does for
		// stripViews. Moving 0 to 2 in a, b, c gives b, c, a in both.
		View view = strip.getChildAt(fromPosition);
		strip.removeViewAt(fromPosition);
		strip.addView(view, toPosition);
		// If the current tab was b at index 1 in that example, it is now at 0.
		currentIndex = indexOfIdentity(current);
	}

	/** Shows the tab's web view and marks its strip view selected. */
	@Override
	public void setCurrentIndex(int index) {
		// An index out of range, including a negative one from a failed lookup, changes nothing.
		if (index < 0 || index >= store.getTabCount())
			return;
		currentIndex = index;
		// May rebuild the web view from saved state if it was evicted.
		TabView tab = getTabView(index);
		// Afterwards the container holds just this tab's web view.
		container.removeAllViews();
		container.addView(tab.webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		applyThemes();
	}

	@Override
	public int indexOfTimestamp(long timestamp) {
		List<TabState> tabs = store.getTabs();
		// Linear search: the first tab with that timestamp wins, and the result is -1 when none
		// matches.
		for (int i = 0; i < tabs.size(); i++) {
			if (tabs.get(i).getTimestamp() == timestamp)
				return i;
		}
		return -1;
	}

	@Override
	public int indexOfIdentity(long identityId) {
		return store.indexOfTabId(identityId);
	}

	@Override
	public TabState getTabStateById(long identityId) {
		int index = indexOfIdentity(identityId);
		return index < 0 ? null : store.getTab(index);
	}

	@Override
	public TabView findTab(long identityId) {
		// Null when the tab has no live web view; unlike getTabView, this never rebuilds one.
		return liveTabs.get(identityId);
	}

	/** Rebuilds a tab whose page renderer is gone from its last saved state, then loads the page it was on. */
	@Override
	public void restoreTab(TabView tab) {
		int index = indexOfIdentity(tab.getIdentityId());
		// A tab no longer in the store is not rebuilt.
		if (index < 0)
			return;
		liveTabs.remove(tab.getIdentityId());
		container.removeView(tab.webView);
		tab.webView.destroy();
		// The new web view is built from the state saved for the tab and keeps the tab's strip
		// view.
		TabView restored = store.createTabView(activity, tab.getState(), tab.getView());
		liveTabs.put(tab.getIdentityId(), restored);
		// The page is reloaded only when the URL is known and the rebuilt view is not already on
		// it, so the same page is not loaded twice.
		if (tab.getUrl() != null && !tab.getUrl().isEmpty() && !tab.getUrl().equals(restored.webView.getUrl()))
			restored.webView.loadUrl(tab.getUrl());
		if (index == currentIndex)
			setCurrentIndex(index);
	}

	private void applyThemes() {
		Resources resources = activity.getResources();
		Resources.Theme theme = activity.getTheme();
		for (int i = 0; i < stripViews.size(); i++) {
			View view = stripViews.get(i);
			// Each strip view carries its TabState as its tag, set in bindStripView.
			TabState state = (TabState) view.getTag();
			TabView live = peekTab(state.getIdentityId());
			if (live != null)
				live.applyTheme(i == currentIndex, resources, theme);
			else
				TabView.applyNormalTheme(view, state, resources, theme);
		}
	}

	/** The tab's live web view, if any, looked up without counting as a use for eviction. */
	private TabView peekTab(long identityId) {
		// A linear scan of the cached values, instead of a keyed get that would count as a use.
		for (TabView tab : liveTabs.values()) {
			if (tab.getIdentityId() == identityId)
				return tab;
		}
		return null;
	}

	private void bindStripView(View view, TabState state) {
		view.setTag(state);
		// The index is looked up on each click, because closes and moves shift positions after
		// binding.
		view.setOnClickListener(v -> setCurrentIndex(indexOfIdentity(state.getIdentityId())));
		view.setOnLongClickListener(v -> {
			showTabMenu(v, state);
			return true;
		});
	}

	private void showTabMenu(View view, TabState state) {
		PopupMenu popup = new PopupMenu(activity, view);
		Menu menu = popup.getMenu();
		// Item ids 1 to 4 are the ones onTabMenuItem switches on.
		menu.add(0, 1, 0, R.string.tab_close);
		menu.add(0, 2, 0, state.isPinned() ? R.string.tab_unpin : R.string.tab_pin);
		menu.add(0, 3, 0, state.isLocked() ? R.string.tab_unlock : R.string.tab_lock);
		menu.add(0, 4, 0, R.string.tab_close_unpinned);
		popup.setOnMenuItemClickListener(item -> {
			onTabMenuItem(item.getItemId(), state);
			return true;
		});
		popup.show();
	}

	/** 1 close, 2 pin or unpin, 3 lock or unlock, 4 close the unpinned tabs. */
	void onTabMenuItem(int itemId, TabState state) {
		switch (itemId) {
			case 1:
				closeTab(indexOfIdentity(state.getIdentityId()));
				// Closing returns early because closeTab re-themes through setCurrentIndex itself.
				// Only pin and lock changes need the save and re-theme below.
				return;
			case 2:
				state.setPinned(!state.isPinned());
				break;
			case 3:
				state.setLocked(!state.isLocked());
				break;
			case 4:
				closeUnpinnedTabs();
				return;
		}
		// An unknown id also reaches this point, and then it just saves and re-themes.
		store.saveIndex();
		applyThemes();
	}

	private void closeUnpinnedTabs() {
		// The selection is kept by identity across the removal.
		long current = currentIndex < 0 ? -1 : store.getTab(currentIndex).getIdentityId();
		store.removeUnpinnedTabs((position, identityId) -> {
			TabView live = liveTabs.remove(identityId);
			if (live != null) {
				container.removeView(live.webView);
				live.webView.destroy();
			}
			// The strip view is found by the identity in its tag, not by position.
			for (int i = 0; i < stripViews.size(); i++) {
				if (((TabState) stripViews.get(i).getTag()).getIdentityId() == identityId) {
					strip.removeView(stripViews.remove(i));
					break;
				}
			}
		});
		// A negative lookup, meaning the current tab was removed, becomes 0, so the first
		// remaining tab is shown. With no tabs left, a new tab is opened instead.
		afterRemoval(Math.max(0, indexOfIdentity(current)));
	}
}
