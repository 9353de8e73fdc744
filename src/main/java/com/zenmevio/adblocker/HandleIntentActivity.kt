/*
 * Turns incoming view, web-search, share and voice-search intents into one ACTION_VIEW intent for
 * BrowserActivity, then finishes. onCreate passes the intent to handleIntent, which picks a URL
 * for each action and calls openUrl. Any branch that finds no usable URL falls through to a
 * page-not-found toast. openUrl sends the window-mode and new-tab flags as extras.
 * attachBaseContext wraps the context in the language stored in AppData.
 */
package com.zenmevio.adblocker

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.BadParcelableException
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.widget.Toast
import com.zenmevio.adblocker.settings.prefs.AppData
import com.zenmevio.adblocker.utils.LocaleUtils
import com.zenmevio.adblocker.utils.UrlOpener

class HandleIntentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent != null && intent.action != null) {
            handleIntent(intent)
        }
        // Runs whether or not an intent was handled, so this activity never stays open.
        finish()
    }

    private fun handleIntent(intent: Intent) {
        when (intent.action) {
            Intent.ACTION_VIEW -> {
                var uri: String? = intent.dataString
                // Falls back to EXTRA_TEXT when the intent carries no data string.
                if (TextUtils.isEmpty(uri)) {
                    uri = intent.getStringExtra(Intent.EXTRA_TEXT)
                }
                if (!TextUtils.isEmpty(uri)) {
                    try {
                        val fromMagellan = intent.getBooleanExtra(EXTRA_OPEN_FROM_MAGELLAN, false)
                        openUrl(uri!!, fromMagellan, fromMagellan)
                    } catch (e: BadParcelableException) {
                        openUrl(uri!!, false, false)
                    }

                    // Each successful branch returns early, so the toast below is skipped.
                    return
                }
            }
            Intent.ACTION_WEB_SEARCH -> {
                val searchQuery = intent.getStringExtra(SearchManager.QUERY)
                if (searchQuery != null) {
                    val url = UrlOpener.formatSearchUrl(searchQuery, AppData.searchUrl.get(), "%s")
                    if (!TextUtils.isEmpty(url)) {
                        // Window mode is set only when the requesting app id matches this package.
                        openUrl(url, packageName == intent.getStringExtra("com.android.browser.application_id"), false)
                        return
                    }
                }
            }
            Intent.ACTION_SEND -> {
                val url = intent.getStringExtra(Intent.EXTRA_TEXT)
                if (!TextUtils.isEmpty(url)) {
                    if (UrlOpener.isUrl(url)) {
                        openUrl(url, false, false)
                    } else {
                        val normalizedUrl = UrlOpener.normalizeUrl(url)
                        // If normalizing leaves the text unchanged, it is treated as search words
                        // and sent to the search URL. Otherwise the normalized URL is opened.
                        if (url == normalizedUrl) {
                            openUrl(UrlOpener.formatSearchUrl(url, AppData.searchUrl.get(), "%s"), false, false)
                        } else {
                            openUrl(normalizedUrl, false, false)
                        }
                    }
                    return
                }
            }
            "android.speech.action.VOICE_SEARCH_RESULTS" -> {
                val urls = intent.getStringArrayListExtra("android.speech.extras.VOICE_SEARCH_RESULT_URLS")
                if (urls != null && !urls.isEmpty()) {
                    // Only the first voice result URL is used.
                    val url = urls[0]
                    openUrl(url, false, false)
                    return
                }
            }
        }

        // Reached when no branch matched the action or none found a URL to open.
        Toast.makeText(applicationContext, R.string.page_not_found, Toast.LENGTH_SHORT).show()
    }

    private fun openUrl(url: String, windowMode: Boolean, newTab: Boolean) {
        val intent = Intent(this@HandleIntentActivity, BrowserActivity::class.java)
        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.parse(url)
        intent.putExtra("window_mode", windowMode)
        intent.putExtra("shouldOpenInNewTab", newTab)
        startActivity(intent)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleUtils.wrap(newBase, AppData.language.get()))
    }

    companion object {

        // Intent extras
        const val EXTRA_OPEN_FROM_MAGELLAN = "com.zenmevio.adblocker.extra.open.from.magellan"
    }

}
