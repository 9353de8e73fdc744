/*
 * Explains why storage access is needed. The positive button opens this app's system settings with
 * a hint text; the negative button only closes the dialog.
 */
package com.zenmevio.adblocker.browser

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import com.zenmevio.adblocker.R

/** Tells why storage access is needed and leads to the app's settings to give it. */
class PermissionRationaleDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The fragment must be attached here, since requireContext throws otherwise. The button
        // lambda keeps this context.
        val context = requireContext()
        return AlertDialog.Builder(context)
            .setMessage(R.string.storage_permission_rationale)
            .setPositiveButton(R.string.open_settings) { _, _ ->
                context.openAppSettings(context.getString(R.string.storage_permission_toast))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
