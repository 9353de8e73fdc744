/*
 * Implements PermissionHandler through two separate paths. requestPermissions names the requested
 * web resources in an OK/Cancel dialog and gives the callback to the listener for each button and
 * for cancel. checkPermissions passes permission names to asyncPermissions and folds the returned
 * c_2 into a Boolean. A c_3 result opens app settings with a message naming the camera and
 * microphone, and counts as false.
 */
package com.zenmevio.adblocker.webrtc

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.webkit.PermissionRequest
import c.a.a.a_2
import c.a.a.c_2
import com.zenmevio.adblocker.CancelClickListener
import com.zenmevio.adblocker.NegativeClickListener
import com.zenmevio.adblocker.PositiveClickListener
import com.zenmevio.adblocker.R
import com.zenmevio.adblocker.browser.openAppSettings
import com.zenmevio.adblocker.webrtc.permissions.PermissionHandler

class WebRtcPermissionRequester(
    private val context: Context,
    private val asyncPermissions: a_2
) : PermissionHandler {
    override fun requestPermissions(origin: String, resources: Array<String>, callback: (Boolean) -> Unit) {
        // Camera and microphone get localized names, joined by ", ". Any other resource string,
        // such as MIDI, appears as its raw value.
        val names = resources.joinToString(", ") {
            when (it) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> context.getString(R.string.camera)
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> context.getString(R.string.mic)
                else -> it
            }
        }
        // The cancel listener receives the same callback, so closing the dialog without pressing a
        // button still reaches the caller.
        AlertDialog.Builder(context)
            .setMessage(context.getString(R.string.site_permission_request, origin, names))
            .setPositiveButton(android.R.string.ok, PositiveClickListener(callback))
            .setNegativeButton(android.R.string.cancel, NegativeClickListener(callback))
            .setOnCancelListener(CancelClickListener(callback))
            .show()
    }

    override suspend fun checkPermissions(permissions: List<String>): Boolean {
        if (permissions.isEmpty()) return true
        val permissionResult = asyncPermissions.a(*permissions.toTypedArray())
        return checkPermission(permissionResult)
    }

    /**
     * Recursion on d_2 continues until one of the other three cases is reached. The when has no
     * else, so adding a subtype to c_2 breaks compilation here.
     */
    internal suspend fun checkPermission(permission: c_2): Boolean {
        return when (permission) {
            is c_2.b_2 -> true
            is c_2.a_2 -> false
            // Resolve the pending result and evaluate the new outcome
            is c_2.d_2 -> checkPermission(permission.a())
            is c_2.c_3 -> {
                // Opening settings happens only as a side effect, and the result is still false,
                // so the caller sees a denial even if the user grants the permission there.
                val rationale = buildRationale(context, permission.a())
                context.openAppSettings(rationale)
                false
            }
        }
    }

    private fun buildRationale(context: Context, list: List<String>): String {
        val permissions = StringBuilder()
        // Entries other than CAMERA and RECORD_AUDIO add no name. Names are separated by a bare
        // ',' before being inserted into the toast string.
        list.forEachIndexed { index, value ->
            if (index != 0) permissions.append(',')

            when (value) {
                Manifest.permission.CAMERA -> permissions.append(context.getString(R.string.camera))
                Manifest.permission.RECORD_AUDIO -> permissions.append(context.getString(R.string.mic))
            }
        }
        return context.getString(R.string.permission_request_toast, permissions.toString())
    }
}
