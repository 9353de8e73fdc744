/*
 * Returns a context whose resources use a chosen language; activities attach it in place of their
 * base context.
 */
package com.zenmevio.adblocker.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleUtils {
    /** An empty language keeps the system's. */
    @JvmStatic
    fun wrap(context: Context, language: String): Context {
        if (language.isEmpty()) return context
        // Works on a copy, so the original context's configuration stays as it is.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(language))
        return context.createConfigurationContext(configuration)
    }
}
