/*
 * Base for the app's screens. It sets the theme before creation, attaches a context in the chosen
 * language, and closes the screen when the action bar's home button is pressed.
 */
package com.zenmevio.adblocker.utils.activity

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import com.zenmevio.adblocker.R
import com.zenmevio.adblocker.settings.prefs.AppData
import com.zenmevio.adblocker.utils.LocaleUtils

/** Applies the activity's theme and the language chosen in settings; the home button closes. */
abstract class BaseActivity : AppCompatActivity() {
    override fun getThemeResId(): Int = R.style.BrowserThemeLight

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so the views are created with it.
        setTheme(getThemeResId())
        super.onCreate(savedInstanceState)
    }

    override fun attachBaseContext(newBase: Context) {
        // The language is applied here because resources come from the base context, which is
        // attached before onCreate.
        super.attachBaseContext(LocaleUtils.wrap(newBase, AppData.language.get()))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
