/*
 * Shows or hides favicons beside tab titles following the showTabIcons setting. Each icon is
 * loaded from the favicon cache by display name, with a blank page drawable as the fallback.
 */
package com.zenmevio.adblocker.tabs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.zenmevio.adblocker.R;
import com.zenmevio.adblocker.cache.FaviconCache;
import com.zenmevio.adblocker.settings.prefs.AppData;

import java.util.List;

class TabIconUpdater {
	private Context context;
	private FaviconCache iconCache;
	private boolean iconsEnabled;

	TabIconUpdater(Context context) {
		this.context = context;
		this.iconCache = FaviconCache.getInstance(context);
	}

	void updateIcons(List<View> tabs, List<TabState> tabStateList) {
		// Acts only when the setting differs from the last applied value.
		if (iconsEnabled != AppData.showTabIcons.get()) {
			iconsEnabled = AppData.showTabIcons.get();

			// If the views haven't been created yet, ignore them
			int count = Math.min(tabs.size(), tabStateList.size());
			if (count == 0 || tabs.get(0).getHeight() == 0) {
				// Flip the cached value back so the next call sees the change again and retries
				// once views are laid out.
				iconsEnabled = !iconsEnabled;
				return;
			}

			for (int i = 0; i < count; i++)
				applyIcon(tabs.get(i), tabStateList.get(i), iconsEnabled);
		}
	}

	void updateIcon(View tab, TabState tabState) {
		applyIcon(tab, tabState, iconsEnabled);
	}

	private void applyIcon(View tabView, TabState tabState, boolean enableIcons) {
		TextView titleView = tabView.findViewById(R.id.textView);

		// Disabled icons, a null name or a name starting with magellan: clear every compound
		// drawable.
		if (!enableIcons || tabState.getDisplayName() == null ||
				tabState.getDisplayName().startsWith("magellan:")) {

			titleView.setCompoundDrawables(null, null, null, null);
		} else {
			Drawable icon;
			Bitmap bitmap = iconCache.load(tabState.getDisplayName());
			if (bitmap != null)
				icon = new BitmapDrawable(context.getResources(), bitmap);
			else
				icon = context.getDrawable(R.drawable.ic_page_white_24px);

			// The icon is square and fills the text view's height inside its vertical padding,
			// e.g. height 48 with 12 padding on each side gives 24.
			int iconSize = titleView.getHeight() - titleView.getPaddingTop() - titleView.getPaddingBottom();

			assert (icon != null);
			icon.setBounds(0, 0, iconSize, iconSize);
			titleView.setCompoundDrawables(icon, null, null, null);
		}
	}
}
