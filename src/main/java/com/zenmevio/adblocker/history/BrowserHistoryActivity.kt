/*
 * Hosts a HistoryFragment in the container of the base layout, passing pick mode when the activity
 * is launched with ACTION_PICK. Fullscreen and orientation start from the saved AppData values and
 * can be overridden per launch through intent extras, then are applied to the window. Back presses
 * go to the fragment first, and the activity finishes only when the fragment does not consume
 * them.
 */
package com.zenmevio.adblocker.history

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import com.zenmevio.adblocker.R
import com.zenmevio.adblocker.settings.prefs.AppData
import com.zenmevio.adblocker.utils.activity.BaseActivity
import com.zenmevio.adblocker.utils.ClipboardUtils

class BrowserHistoryActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_base)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(ClipboardUtils.getNavIcon(this, 1))
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        var pickMode = false
        var isFullscreen = AppData.fullscreen.get()
        var orientation = AppData.orientation.get()

        // Each extra falls back to the preference value when it is absent, so a launch with no
        // extras follows the saved settings.
        if (intent != null) {
            // Any action other than ACTION_PICK, including a null action, gives pickMode false.
            pickMode = Intent.ACTION_PICK == intent.action
            isFullscreen = intent.getBooleanExtra(
                "com.zenmevio.adblocker.extra.fullscreen",
                isFullscreen
            )
            orientation = intent.getIntExtra(
                "com.zenmevio.adblocker.extra.orientation",
                orientation
            )
        }

        // The flag is only added here and never cleared, so false simply leaves the window as it
        // is.
        if (isFullscreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        requestedOrientation = orientation


        // Only on first creation: after recreation the fragment manager restores the existing one.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.container, HistoryFragment.newInstance(pickMode))
                .commit()
        }
    }

    public override fun onBackPressed() {
        // Let the history fragment handle back first
        val fragment = supportFragmentManager.findFragmentById(R.id.container)
        if (fragment is HistoryFragment) {
            // A true result means the fragment consumed the press, so the activity stays open.
            if (fragment.handleBack()) {
                return
            }
        }

        // The activity finishes directly here instead of calling the superclass back handling.
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

}
