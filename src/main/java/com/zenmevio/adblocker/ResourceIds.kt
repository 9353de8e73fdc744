/*
 * Gathers the download list item's view ids under one object, so several classes look them up by
 * the same names.
 */
package com.zenmevio.adblocker

/** The view ids of layouts that several classes look up. */
object ResourceIds {
    /** fragment_download_list_item */
    object ListItemIds {
        val filenameTextView = R.id.filenameTextView
        val urlTextView = R.id.urlTextView
        val statusTextView = R.id.statusTextView
        val progressBar = R.id.progressBar
    }
}
