/*
 * Shows a ReadItLaterFragment in the base layout's container and closes itself when the action
 * bar's up arrow is tapped.
 */
package com.zenmevio.adblocker.readitlater

import android.os.Bundle
import android.view.MenuItem
import com.zenmevio.adblocker.R
import com.zenmevio.adblocker.utils.activity.BaseActivity

class ReadItLaterActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_base)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Add the fragment only on a first start; on recreation the fragment manager restores it,
        // and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.container, ReadItLaterFragment())
                    .commit()
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
