/*
 * Describes an HTTP request for the download code. create builds one for a URL and method, GET by
 * default, always backed by HttpConnection. Set headers and options first, then connect or read
 * the response.
 */
package com.zenmevio.adblocker.download.task.http

import android.content.Context
import java.io.InputStream

interface Connection {
	companion object {
		fun create(url: String, requestMethod: String = "GET"): Connection =
				HttpConnection(url, requestMethod)
	}

	fun setConnectTimeout(timeout: Int)
	fun setFollowRedirects(follow: Boolean)
	fun getResponseCode(): Int
	fun getHeaderField(name: String): String?
	fun getInputStream(): InputStream
	fun getHeaderFields(): Map<String, List<String>>

	fun setCookie(cookie: String?)
	fun setReferer(referer: String?)
	fun setUserAgent(context: Context, userAgent: String?)
	fun setRange(range: String)
	fun connect()
	fun setRequestHeader(key: String, value: String)
}
