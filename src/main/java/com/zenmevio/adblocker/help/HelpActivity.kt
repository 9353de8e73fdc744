/*
 * Shows the page named by the pref_help_url string resource in an embedded WebView with JavaScript
 * enabled. Back presses step through the page's own history before leaving, while the toolbar up
 * arrow closes the screen at once.
 */
package com.zenmevio.adblocker.help

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zenmevio.adblocker.R
import com.zenmevio.adblocker.utils.activity.BaseActivity

class HelpActivity : BaseActivity() {
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        val webView = findViewById<WebView>(R.id.webView)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        // A plain WebViewClient keeps followed links inside this WebView, so the page history that
        // onBackPressed walks through builds up here.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(getString(R.string.pref_help_url))
    }

    public override fun onBackPressed() {
        // The WebView is looked up again on each back press rather than kept in a field; it is the
        // same view set up in onCreate.
        if (findViewById<WebView>(R.id.webView).canGoBack()) {
            findViewById<WebView>(R.id.webView).goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            // The up arrow skips any page history and closes the screen directly.
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
