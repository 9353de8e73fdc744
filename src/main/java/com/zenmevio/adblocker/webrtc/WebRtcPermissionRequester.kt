package com.zenmevio.adblocker.webrtc

import android.Manifest
import android.content.Context
import c.a.a.a_2
import c.a.a.c_2
import com.zenmevio.adblocker.R
import com.zenmevio.adblocker.browser.PermissionUtils

class WebRtcPermissionRequester(
    private val context: Context,
    private val asyncPermissions: a_2
) {
    suspend fun checkPermissions(permissions: List<String>): Boolean {
        // An empty list needs no request and counts as allowed.
        if (permissions.isEmpty()) return true
        val permissionResult = asyncPermissions.a(*permissions.toTypedArray())
        return checkPermission(permissionResult)
    }

    internal suspend fun checkPermission(permission: c_2): Boolean {
        // Recursion stops once the result is anything other than d_2.
        return when (permission) {
            is c_2.b_2 -> true
            is c_2.a_2 -> false
            // Resolve the pending result and evaluate the new outcome
            is c_2.d_2 -> checkPermission(permission.a())
            is c_2.c_3 -> {
                // This outcome opens app settings with a rationale but still returns false, so the
                // caller never proceeds on it.
                val rationale = buildRationale(context, permission.a())
                PermissionUtils.openAppSettings(context, rationale)
                false
            }
        }
    }

    private fun buildRationale(context: Context, list: List<String>): String {
        val permissions = StringBuilder()
        // Only camera and microphone get a label, but the comma is written for every later entry:
        // [CAMERA, other] gives "camera label,".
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
