/*
 * Outcome of installTheme: success flag plus theme name or error text.
 */
package com.zenmevio.adblocker.theme

class ThemeResult(val success: Boolean, val message: String)
