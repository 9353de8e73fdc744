/*
 * Settings live in memory as Items with typed defaults, backed by one private SharedPreferences
 * file. Until initialize runs, get returns the defaults. A value that is set but never saved is
 * gone when the process ends.
 */
package com.zenmevio.adblocker.settings.prefs

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Environment

/** The app's settings: each item is read once by initialize, changed with set and kept by save. */
object AppData {
    class Item<T : Any>(val key: String, private val default: T) {
        private var value: T = default

        fun get(): T = value

        fun set(value: T) {
            this.value = value
        }

        @Suppress("UNCHECKED_CAST")
        internal fun load(prefs: SharedPreferences) {
            // The default's type picks the getter, so a value of another type stored under the key
            // makes SharedPreferences throw ClassCastException.
            value = when (default) {
                is Boolean -> prefs.getBoolean(key, default)
                is Int -> prefs.getInt(key, default)
                else -> prefs.getString(key, default as String)
            } as T
        }

        /**
         * Anything that is not a Boolean or Int is written with toString as a string, matching how
         * load reads it back.
         */
        internal fun write(editor: SharedPreferences.Editor): SharedPreferences.Editor = when (val v = value) {
            is Boolean -> editor.putBoolean(key, v)
            is Int -> editor.putInt(key, v)
            else -> editor.putString(key, v.toString())
        }
    }

    @JvmField val detailed_log = Item("detailed_log", false)
    @JvmField val slow_rendering = Item("slow_rendering", false)
    /** %s stands for the search words. */
    @JvmField val searchUrl = Item("search_url", "https://duckduckgo.com/?q=%s")
    /** A language tag; empty follows the system. */
    @JvmField val language = Item("language", "")
    @JvmField val web_geolocation = Item("web_geolocation", true)
    /** In dp. */
    @JvmField val multi_finger_gesture_sensitivity = Item("multi_finger_gesture_sensitivity", 40)
    /** 0 nothing, 1 attachments to an app, 2 ask, 3 an app first, 4 choose, 5 hand the URL to an app. */
    @JvmField val downloadMode = Item("download_mode", 2)
    @JvmField val showTabIcons = Item("show_tab_icons", true)
    @JvmField val privateTabsDisabled = Item("private_tabs_disabled", false)
    @JvmField val privateTabsByDefault = Item("private_tabs_by_default", false)
    @JvmField val fullscreen = Item("fullscreen", false)
    /**
     * Stored as an ActivityInfo orientation constant; the settings screen edits it as a plain
     * signed number.
     */
    @JvmField val orientation = Item("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
    /** The download folder as a URI string. */
    @JvmField val DOWNLOAD_ROOT = Item("download_root",
        Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)).toString())
    /** The chosen installed theme's folder name; empty for the built-in colours. */
    @JvmField val theme = Item("theme", "")

    /**
     * initialize loads only the items listed here, and the settings screen looks items up here by
     * key, so every new item must be added.
     */
    val items = listOf(detailed_log, slow_rendering, searchUrl, language, web_geolocation,
        multi_finger_gesture_sensitivity, downloadMode, showTabIcons, privateTabsDisabled, privateTabsByDefault,
        fullscreen, orientation, DOWNLOAD_ROOT, theme)

    private fun prefs(context: Context) = context.getSharedPreferences("app_data", Context.MODE_PRIVATE)

    @JvmStatic
    fun initialize(context: Context) {
        val prefs = prefs(context)
        items.forEach { it.load(prefs) }
    }

    /** Keeps the item's current value. */
    @JvmStatic
    fun save(context: Context, item: Item<*>) {
        // apply writes in the background; only this item's key is put, so other stored keys are
        // kept.
        item.write(prefs(context).edit()).apply()
    }

    /**
     * Behaves exactly as save does for a Boolean item.
     */
    @JvmStatic
    fun saveWebGeolocation(context: Context, item: Item<Boolean>) = save(context, item)
}
