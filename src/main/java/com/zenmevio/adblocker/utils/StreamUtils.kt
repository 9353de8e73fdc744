/*
 * Reads an input stream to its end into one byte array, leaving the stream open.
 */
package com.zenmevio.adblocker.utils

import java.io.InputStream

object StreamUtils {
    @JvmStatic
    fun readAll(input: InputStream): ByteArray = input.readBytes()
}
