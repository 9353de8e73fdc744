/*
 * Holds one JsonFactory that every caller reuses to create parsers.
 */
package com.zenmevio.adblocker.utils

import com.fasterxml.jackson.core.JsonFactory

object JsonFactoryHolder {
    private val factory = JsonFactory()

    @JvmStatic
    fun getFactory(): JsonFactory = factory
}
