/*
 * Shows a progress dialog whose message and cancel behavior travel in the fragment arguments, set
 * by newInstance and read back when the dialog is created.
 */
package com.zenmevio.adblocker.utils.view

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** A spinner with a message while something runs. */
class LoadingDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        // Without arguments both flags read false and the message is null, so the user cannot
        // dismiss the dialog.
        val args = arguments ?: Bundle()
        // Set on the fragment rather than the dialog, so DialogFragment applies it to the dialog
        // it shows.
        isCancelable = args.getBoolean(ARG_CANCELABLE)
        val content = LinearLayout(context).apply {
            // 16 dp in pixels, e.g. 32 px at density 2.
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            addView(ProgressBar(context))
            addView(TextView(context).apply { text = args.getString(ARG_MESSAGE); setPadding(padding, 0, 0, 0) })
        }
        return AlertDialog.Builder(context).setView(content).create().apply {
            setCanceledOnTouchOutside(args.getBoolean(ARG_CANCEL_ON_TOUCH_OUTSIDE))
        }
    }

    companion object {
        private const val ARG_MESSAGE = "message"
        private const val ARG_CANCELABLE = "cancelable"
        private const val ARG_CANCEL_ON_TOUCH_OUTSIDE = "cancel_on_touch_outside"

        @JvmStatic
        fun newInstance(message: String, cancelable: Boolean, cancelOnTouchOutside: Boolean) =
            LoadingDialogFragment().apply {
                // Arguments are restored with the fragment, so a recreated dialog keeps its
                // message and flags.
                arguments = Bundle().apply {
                    putString(ARG_MESSAGE, message)
                    putBoolean(ARG_CANCELABLE, cancelable)
                    putBoolean(ARG_CANCEL_ON_TOUCH_OUTSIDE, cancelOnTouchOutside)
                }
            }
    }
}
