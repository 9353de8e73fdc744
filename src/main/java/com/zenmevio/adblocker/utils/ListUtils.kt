/*
 * Moves one element: [a, b, c] moved from 0 to 2 becomes [b, c, a].
 */
package com.zenmevio.adblocker.utils

object ListUtils {
    @JvmStatic
    fun <T> move(list: MutableList<T>, from: Int, to: Int) {
        list.add(to, list.removeAt(from))
    }
}
