package com.zenmevio.adblocker.tabs;

/**
 * Callback that receives the TabView whose web view was created; TabManager accepts one via
 * setWebViewCreatedListener.
 */
public interface WebViewCreatedListener {
	void onWebViewCreated(TabView tabView);
}
