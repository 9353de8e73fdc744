/*
 * Two app-wide scopes that this object never cancels. launch runs work on the main thread; async
 * runs it on the IO dispatcher and returns a Deferred to await.
 */
package com.zenmevio.adblocker.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

object CoroutineUtils {
    private val main = MainScope()
    private val background = CoroutineScope(Dispatchers.IO)

    /** Runs on the main thread. */
    fun launch(block: suspend CoroutineScope.() -> Unit): Job = main.launch(block = block)

    /** Runs off the main thread. */
    fun <T> async(block: suspend CoroutineScope.() -> T): Deferred<T> = background.async(block = block)
}
