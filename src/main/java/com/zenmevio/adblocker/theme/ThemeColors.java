/*
 * Loads the chosen theme's colours once and keeps them in static fields. It reloads only when the
 * theme name or its folder's modification time changes. getCurrent picks the folder inside the
 * theme folder of the temp directory. load reads that folder's manifest through ThemeManifest and
 * turns each colour string into an int or a ColorDrawable.
 */
package com.zenmevio.adblocker.theme;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.zenmevio.adblocker.BrowserApplication;
import com.zenmevio.adblocker.settings.prefs.AppData;
import com.zenmevio.adblocker.utils.ErrorLogger;

import java.io.File;
import java.util.Map;

/**
 * The tab-strip colours of the theme chosen in settings, read from its manifest. A colour the
 * theme does not give is null or 0, and the tab then uses its built-in one.
 */
public class ThemeColors {
	public Drawable normalBackground;
	public Drawable selectedBackground;
	public int normalTextColor;
	public int selectedTextColor;
	public int pinnedTextColor;
	public int lockedTextColor;
	public int accentColor;
	public int loadingTint;

	/**
	 * The cache key and its value, guarded by getCurrent being synchronized.
	 */
	private static String currentName;
	private static long currentModified;
	private static ThemeColors current;

	/** Null when no installed theme is chosen. Read again when the chosen theme is installed anew. */
	public static synchronized ThemeColors getCurrent() {
		String name = AppData.theme.get();
		File folder = new File(new File(BrowserApplication.tempDir(), "theme"), name);
		// lastModified is 0 for a missing folder, so deleting or reinstalling the theme folder
		// also triggers a reload.
		if (!name.equals(currentName) || folder.lastModified() != currentModified) {
			currentName = name;
			currentModified = folder.lastModified();
			current = name.isEmpty() ? null : load(folder);
		}
		return current;
	}

	private static ThemeColors load(File themeFolder) {
		try {
			ThemeManifest manifest = ThemeManifest.Companion.read(new File(themeFolder, ThemeManifest.Companion.fileName()));
			if (manifest == null)
				return null;
			Map<String, String> colors = manifest.getColors();
			ThemeColors theme = new ThemeColors();
			theme.normalBackground = drawable(colors.get("normal_background"));
			theme.selectedBackground = drawable(colors.get("selected_background"));
			theme.normalTextColor = color(colors.get("normal_text"));
			theme.selectedTextColor = color(colors.get("selected_text"));
			theme.pinnedTextColor = color(colors.get("pinned_text"));
			theme.lockedTextColor = color(colors.get("locked_text"));
			theme.accentColor = color(colors.get("accent"));
			theme.loadingTint = color(colors.get("loading_tint"));
			return theme;
		} catch (ThemeManifest.ThemeManifestException | IllegalArgumentException e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	private static int color(String value) {
		// An absent colour becomes 0, the value the tab treats as unset.
		return value == null ? 0 : Color.parseColor(value);
	}

	private static Drawable drawable(String value) {
		return value == null ? null : new ColorDrawable(Color.parseColor(value));
	}
}
