/*
 * Implements Connection over HttpURLConnection. The connection is opened, but not connected, at
 * construction. Headers are added only when the values are non-empty, and the user agent falls
 * back to the WebView default. A malformed URL or a non-HTTP URL throws from the constructor, the
 * latter through the cast.
 */
package com.zenmevio.adblocker.download.task.http

import android.content.Context
import android.webkit.WebSettings
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

internal class HttpConnection(url: String, requestMethod: String) : Connection {

	/**
	 * HttpURLConnection rejects request changes after connecting. Every setter must therefore run
	 * before connect, getResponseCode or getInputStream, since those connect implicitly.
	 */
	private val connection: HttpURLConnection = URL(url).openConnection() as HttpURLConnection

	init {
		connection.requestMethod = requestMethod
	}

	override fun setConnectTimeout(timeout: Int) {
		connection.connectTimeout = timeout
	}

	override fun setFollowRedirects(follow: Boolean) {
		// This changes only this instance, not the class-wide redirect default.
		connection.instanceFollowRedirects = follow
	}

	override fun getResponseCode(): Int = connection.responseCode

	override fun getInputStream(): InputStream = connection.inputStream

	override fun getHeaderFields(): Map<String, List<String>> = connection.headerFields

	override fun setCookie(cookie: String?) {
		// A null or empty cookie leaves the header unset rather than sending an empty value.
		if (!cookie.isNullOrEmpty())
			connection.setRequestProperty("Cookie", cookie)
	}

	override fun setReferer(referer: String?) {
		if (!referer.isNullOrEmpty())
			connection.setRequestProperty("Referer", referer)
	}

	override fun setUserAgent(context: Context, userAgent: String?) {
		if (userAgent.isNullOrEmpty())
			connection.setRequestProperty("User-Agent", WebSettings.getDefaultUserAgent(context))
		else
			connection.setRequestProperty("User-Agent", userAgent)
	}

	override fun setRange(range: String) {
		// The value is sent verbatim, e.g. "bytes=1000-" to resume from byte 1000.
		connection.setRequestProperty("Range", range)
	}

	override fun setRequestHeader(key: String, value: String) {
		connection.setRequestProperty(key, value)
	}

	override fun connect() {
		connection.connect()
	}

	override fun getHeaderField(name: String): String? = connection.getHeaderField(name)
}
