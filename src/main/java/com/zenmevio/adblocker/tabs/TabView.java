/*
 * Adds the tab strip view to a Tab. Page events update the title text and the icon slot of the
 * strip's text view. That slot shows an animated loading circle while a page loads, then the
 * cached or received favicon, with a blank page drawable as the fallback. Theme methods colour the
 * background and title from ThemeColors when they are set, otherwise from resources, and pinned
 * and locked tabs get their own text colours. The class also carries restore, render and start
 * flags, a URL pattern and a privacy override.
 */
package com.zenmevio.adblocker.tabs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.TextView;

import com.zenmevio.adblocker.R;
import com.zenmevio.adblocker.cache.FaviconCache;
import com.zenmevio.adblocker.pattern.model.UrlPattern;
import com.zenmevio.adblocker.settings.prefs.AppData;
import com.zenmevio.adblocker.theme.ThemeColors;
import com.zenmevio.adblocker.webkit.BrowserWebView;

public class TabView extends Tab {
	private final View          view;
	private final Context       context;
	private final TextView      titleView;
	/**
	 * One loading drawable per tab, started in onPageStarted and stopped once a favicon arrives.
	 */
	private final AnimatedVectorDrawable loadingIcon;

    private UrlPattern  pattern;
	private boolean     pageFinished;
	private boolean     iconSet;
	private boolean     restorePending;
	private boolean     started;
	private boolean     renderPending;
    private int         privacyOverride = -1;

	public TabView(BrowserWebView webView, View view) {
		super(webView);
		this.view = view;
		this.titleView = view.findViewById(R.id.textView);
		this.context = view.getContext();

		loadingIcon = (AnimatedVectorDrawable) context.getDrawable(R.drawable.ic_loading_circle_24dp);
	}

	public TabView(BrowserWebView webView, View view, TabState state) {
		super(webView, state);
		this.view = view;
		this.titleView = view.findViewById(R.id.textView);
		this.context = view.getContext();

		loadingIcon = (AnimatedVectorDrawable) context.getDrawable(R.drawable.ic_loading_circle_24dp);
	}

	@Override
	public void onPageStarted(String url, Bitmap favicon) {
		super.onPageStarted(url, favicon);

		setTitleText(url);

		pageFinished = false;
		started = true;
		// Clearing iconSet lets onPageFinished put in the blank page icon unless a favicon comes
		// first.
		iconSet = false;

		// Icons are touched only while the setting is on; otherwise the existing compound drawable
		// stays.
		if (AppData.showTabIcons.get()) {
			if (url.startsWith("magellan:"))
				clearIcon();
			else {
				setIconDrawable(loadingIcon);
				loadingIcon.start();
			}
		}
	}

	@Override
	public void onPageFinished(BrowserWebView webView, String url) {
		super.onPageFinished(webView, url);

		// super has already copied the web view's title into state, so the URL is shown only when
		// that title is null.
		setTitleText(getTitle() != null ? getTitle() : url);
		pageFinished = true;
		// A restore requested via requestRestore counts as done once any page finishes.
		if (restorePending)
			restorePending = false;

		// The blank page icon is used only if no favicon was set since the page started.
		if (AppData.showTabIcons.get() && !url.startsWith("magellan:") && !iconSet)
			setIconDrawable(context.getDrawable(R.drawable.ic_page_white_24px));
	}

	@Override
	public void onReceivedTitle(String title) {
		super.onReceivedTitle(title);

		setTitleText(getTitle());
	}

	public void setFavicon(Bitmap favicon) {
		// Stops the loading animation. iconSet is recorded even when icons are off, so
		// onPageFinished won't overwrite the icon.
		if (loadingIcon.isRunning())
			loadingIcon.stop();
		iconSet = true;

		if (AppData.showTabIcons.get())
			setIconDrawable(new BitmapDrawable(context.getResources(), favicon));
	}

	@Override
	public void copyFrom(Tab other) {
		super.copyFrom(other);
		// Title text falls back to the URL when the copied title is null.
		if (this.getTitle() != null)
			setTitleText(getTitle());
		else
			setTitleText(this.getUrl());

		String label = this.getLabel();
		if (label != null) {
			if (AppData.showTabIcons.get()) {
				if (label.startsWith("magellan:"))
					clearIcon();
				else {
					// The icon is looked up in the favicon cache by the copied label, which is the
					// display name, or the URL if none is set.
					Bitmap bitmap = FaviconCache.getInstance(context).load(label);
					setIconDrawable(new BitmapDrawable(context.getResources(), bitmap));
				}
			}
		}
	}

	public void applyNormalTheme(Resources resources, Resources.Theme theme) {
		applyNormalTheme(view, getState(), resources, theme);
	}

	/** Also colours the strip view of a tab that has no live web view. */
	static void applyNormalTheme(View view, TabState state, Resources resources, Resources.Theme theme) {
		TextView titleView = view.findViewById(R.id.textView);
		ThemeColors colors = ThemeColors.getCurrent();
		if (colors != null && colors.normalBackground != null)
			view.setBackground(colors.normalBackground);
		else
			view.setBackgroundResource(R.drawable.tab_background_normal);

		// Text colour precedence is pinned first, then locked, then normal; each uses the theme
		// colour when non-zero, else the resource colour.
		if (state.isPinned()) {
			if (colors != null && colors.pinnedTextColor != 0)
				titleView.setTextColor(colors.pinnedTextColor);
			else
				titleView.setTextColor(ResourcesCompat.getColor(resources, R.color.tab_text_color_pinning, theme));
		} else if (state.isLocked()) {
			if (colors != null && colors.lockedTextColor != 0)
				titleView.setTextColor(colors.lockedTextColor);
			else
				titleView.setTextColor(ResourcesCompat.getColor(resources, R.color.tab_text_color_locked, theme));
		} else {
			if (colors != null && colors.normalTextColor != 0)
				titleView.setTextColor(colors.normalTextColor);
			else
				titleView.setTextColor(ResourcesCompat.getColor(resources, R.color.tab_text_color_normal, theme));
		}
	}

	public void applySelectedTheme(Resources resources, Resources.Theme theme) {
		ThemeColors colors = ThemeColors.getCurrent();
		if (colors != null && colors.selectedBackground != null)
			view.setBackground(colors.selectedBackground);
		else if (colors != null && colors.accentColor != 0) {
            // Without a full selected background, the accent colour is drawn as a stroke on the
            // tabAccent layer of the selected drawable.
            LayerDrawable selectedRoot = (LayerDrawable) resources.getDrawable(R.drawable.tab_background_selected, theme);
            GradientDrawable accentDrawable = (GradientDrawable)selectedRoot.findDrawableByLayerId(R.id.tabAccent);
            float density = resources.getDisplayMetrics().density;
            // 3dp rounded to pixels: density 2.0 gives 6.5, cast to 6; density 1.5 gives 5.
            int strokeWidth = (int)((3.f * density) + 0.5f);
            accentDrawable.setStroke(strokeWidth, colors.accentColor);
            view.setBackground(selectedRoot);
        } else
            view.setBackgroundResource(R.drawable.tab_background_selected);

		// The tint is set only when a loading tint colour is given; otherwise the drawable keeps
		// its current tint.
		if (colors != null && colors.loadingTint != 0)
			loadingIcon.setTint(colors.loadingTint);

		if (this.isPinned()) {
			if (colors != null && colors.pinnedTextColor != 0)
				titleView.setTextColor(colors.pinnedTextColor);
			else
				titleView.setTextColor(ResourcesCompat.getColor(resources, R.color.tab_text_color_pinning, theme));
		} else if (this.isLocked()) {
			if (colors != null && colors.lockedTextColor != 0)
				titleView.setTextColor(colors.lockedTextColor);
			else
				titleView.setTextColor(ResourcesCompat.getColor(resources, R.color.tab_text_color_locked, theme));
		} else {
			if (colors != null && colors.selectedTextColor != 0)
				titleView.setTextColor(colors.selectedTextColor);
			else
				titleView.setTextColor(ResourcesCompat.getColor(resources, R.color.tab_text_color_selected, theme));
		}
	}

	public void applyTheme(boolean selected, Resources resources, Resources.Theme theme) {
		if (selected)
			applySelectedTheme(resources, theme);
		else
			applyNormalTheme(resources, theme);
	}

	private void setTitleText(String title) {
		titleView.setText(title);
	}

	private void setIconDrawable(Drawable icon) {
		// The icon is square and as tall as the text area inside its padding; it is measured at
		// call time, so the result depends on the view having been laid out.
		int iconSize = titleView.getHeight() - titleView.getPaddingTop() - titleView.getPaddingBottom();
		icon.setBounds(0, 0, iconSize, iconSize);
		titleView.setCompoundDrawables(icon, null, null, null);
	}

	private void clearIcon() {
		titleView.setCompoundDrawables(null, null, null, null);
	}

	public UrlPattern getPattern() {
		return pattern;
	}

	public void setPattern(UrlPattern pattern) {
		this.pattern = pattern;
	}

	public boolean isPageFinished() {
		return pageFinished;
	}

	public void requestRestore() {
		// Cleared by onPageFinished.
		this.restorePending = true;
	}

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	/**
	 * Set while the tab still waits for a thumbnail that could not be drawn yet.
	 */
	public void setRenderPending(boolean renderPending) {
		this.renderPending = renderPending;
	}

	public View getView() {
		return view;
	}

    // -1 follows the settings, 1 forces private, anything else forces non-private
    public boolean isPrivate() {
	    // E.g. with no override, private tabs enabled and private by default, the tab is private;
	    // override 0 or 2 makes it non-private.
	    return privacyOverride == -1 ? (!AppData.privateTabsDisabled.get() &&
                                            AppData.privateTabsByDefault.get()) : (privacyOverride == 1);
    }

    public void setPrivacyOverride(int override) {
	    privacyOverride = override;
    }
}
