/*
 * Handles a VIEW intent that carries a theme archive URI: it shows a loading dialog, waits for
 * installTheme on that URI, then reports the outcome in a toast. On success it also opens
 * MainSettingsActivity. After either outcome, or right away when the intent has no matching action
 * or data, the activity finishes itself, so it never keeps a screen of its own.
 */
package com.zenmevio.adblocker.theme

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.zenmevio.adblocker.R
import com.zenmevio.adblocker.settings.activity.MainSettingsActivity
import com.zenmevio.adblocker.utils.CoroutineUtils
import com.zenmevio.adblocker.utils.activity.BaseActivity
import com.zenmevio.adblocker.utils.view.LoadingDialogFragment

class ThemeImportActivity : BaseActivity() {

    override fun getThemeResId() = R.style.BrowserMinThemeLight_Transparent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_base)
        if (intent != null && Intent.ACTION_VIEW == intent.action && intent.data != null) {
            CoroutineUtils.launch {
                val dialog = LoadingDialogFragment.newInstance("Installing...", false, false)
                dialog.show(supportFragmentManager, "dialog")
                val result = installTheme(applicationContext, intent.data!!).await()
                // dismissAllowingStateLoss is used because the install can outlast a save of the
                // activity's state, and a plain dismiss would then throw.
                dialog.dismissAllowingStateLoss()
                if (result.success) {
                    Toast.makeText(applicationContext, getString(R.string.theme_imported, result.message), Toast.LENGTH_SHORT).show()
                    startActivity(Intent(applicationContext, MainSettingsActivity::class.java))
                } else {
                    Toast.makeText(applicationContext, result.message, Toast.LENGTH_SHORT).show()
                }
                finish()
            }
        } else {
            finish()
        }
    }

}
