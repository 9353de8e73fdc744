/*
 * Turns typed text into something to load and hands URLs to other apps. A search query is trimmed
 * and form-encoded, so "a b" becomes "a+b", and it replaces every occurrence of the placeholder in
 * the template.
 */
package com.zenmevio.adblocker.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.zenmevio.adblocker.R
import java.net.URLEncoder

object UrlOpener {
    /**
     * Text counts as a URL only with one of these schemes and no whitespace after the colon.
     */
    private val URL_WITH_SCHEME = Regex("^(https?|ftp|file|about|data|content|javascript):\\S+$", RegexOption.IGNORE_CASE)
    /**
     * A bare host is localhost or dotted labels, with an optional port and path:
     * example.org:8080/x matches, and hello world does not.
     */
    private val BARE_HOST = Regex("^(localhost|[\\w-]+(\\.[\\w-]+)+)(:\\d+)?([/?#]\\S*)?$")

    /** Puts the encoded query in place of the placeholder of the search URL template. */
    @JvmStatic
    fun formatSearchUrl(query: String, template: String, placeholder: String): String =
        template.replace(placeholder, URLEncoder.encode(query.trim(), "UTF-8"))

    @JvmStatic
    fun isUrl(text: String): Boolean = URL_WITH_SCHEME.matches(text.trim())

    /** A bare host such as example.org/path gets http://; any other text is returned unchanged. */
    @JvmStatic
    fun normalizeUrl(text: String): String {
        val trimmed = text.trim()
        // Text that is not a bare host comes back as it was given, untrimmed.
        return if (BARE_HOST.matches(trimmed)) "http://$trimmed" else text
    }

    /** Hands the URL to an outside app, with the MIME type when one is given. */
    @JvmStatic
    fun open(context: Context, url: String, mimeType: String?) {
        val intent = Intent(Intent.ACTION_VIEW)
        if (mimeType == null) intent.data = Uri.parse(url) else intent.setDataAndType(Uri.parse(url), mimeType)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // The chooser intent needs the new-task flag as well, so starting it works from a
            // context that is not an activity.
            context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.app_notfound, Toast.LENGTH_SHORT).show()
        }
    }
}
