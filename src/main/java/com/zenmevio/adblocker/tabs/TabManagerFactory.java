/*
 * Returns a new TabManagerImpl for the given activity on every call.
 */
package com.zenmevio.adblocker.tabs;

import com.zenmevio.adblocker.BrowserActivity;

public class TabManagerFactory {
	public static TabManager create(BrowserActivity activity) {
		return new TabManagerImpl(activity);
	}
}
