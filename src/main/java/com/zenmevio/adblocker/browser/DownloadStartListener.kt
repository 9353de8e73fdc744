/*
 * Handles a WebView download request by branching on the stored download mode: it shows the
 * download dialog, checks for an app that can open the file, offers a download/open/share menu, or
 * passes the URL to the URL opener. After the mode's action, the tab's dialog is shown if the web
 * view asks for it.
 */
package com.zenmevio.adblocker.browser

import android.app.AlertDialog
import android.content.Intent
import android.webkit.DownloadListener
import android.widget.Toast
import com.zenmevio.adblocker.R
import com.zenmevio.adblocker.download.ui.adapter.DownloadDialogFragment
import com.zenmevio.adblocker.settings.prefs.AppData
import com.zenmevio.adblocker.utils.DownloadUtils
import com.zenmevio.adblocker.utils.UrlOpener
import com.zenmevio.adblocker.webkit.BrowserWebView

class DownloadStartListener(private val browser: BrowserController, private val webView: BrowserWebView) :
    DownloadListener {
    override fun onDownloadStart(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimetype: String,
        contentLength: Long
    ) {
        // Mode 0 does nothing here.
        when (AppData.downloadMode.get()) {
            // Mode 1 splits on content disposition: attachments go to the open-with-app check, and
            // anything else goes to the download dialog.
            1 -> if (DownloadUtils.isAttachment(contentDisposition)) {
                openWithAppOrFallback(url, userAgent, contentDisposition, mimetype, contentLength)
            } else {
                showDownloadDialog(url, userAgent, contentDisposition, mimetype, contentLength)
            }

            // Mode 2 always asks through the download dialog, while mode 3 always tries for an
            // opening app first.
            2 -> showDownloadDialog(url, userAgent, contentDisposition, mimetype, contentLength)
            3 -> openWithAppOrFallback(url, userAgent, contentDisposition, mimetype, contentLength)
            // Mode 4 lets the user choose. The indices 0, 1 and 2 follow the order of the three
            // labels below, so reordering the array means reordering the when branches too.
            4 -> AlertDialog.Builder(browser.activity)
                .setTitle(R.string.download)
                .setItems(
                    arrayOf(
                        browser.string(R.string.download),
                        browser.string(R.string.open),
                        browser.string(R.string.share)
                    )
                ) { _, which ->
                    when (which) {
                        0 -> showDownloadDialog(url, userAgent, contentDisposition, mimetype, contentLength)
                        1 -> openWithAppOrFallback(url, userAgent, contentDisposition, mimetype, contentLength)
                        // Sharing sends only the URL as plain text, through a chooser titled with
                        // the share string.
                        2 -> browser.activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
                            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), browser.string(R.string.share)))
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()

            5 -> openFile(url)
        }
        // Because it sits outside the when, this runs after every mode, including 0 and unknown
        // values.
        if (webView.shouldShowDialog()) {
            DialogUtils.show(browser.tabManager, browser.tabManager.findTab(webView.identityId))
        }
    }

    /**
     * Shows the download dialog fragment under the tag "download". It passes every request field,
     * plus null as the last argument.
     */
    private fun showDownloadDialog(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimetype: String,
        contentLength: Long
    ) {
        browser.activity.showFragment(
            DownloadDialogFragment.create(
                browser.activity,
                url,
                userAgent,
                contentDisposition,
                mimetype,
                contentLength,
                null
            ), "download"
        )
    }

    private fun openWithAppOrFallback(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimetype: String,
        contentLength: Long
    ) {
        // The user sees the not-found toast and then the download dialog only when no app can open
        // the URL with this MIME type.
        if (!DownloadUtils.canOpen(browser.activity, url, mimetype)) {
            Toast.makeText(browser.activity.applicationContext, R.string.app_notfound, Toast.LENGTH_SHORT).show()
            showDownloadDialog(url, userAgent, contentDisposition, mimetype, contentLength)
        }
    }

    private fun openFile(url: String) {
        UrlOpener.open(browser.activity, url, null)
    }
}
