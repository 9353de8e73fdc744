/*
 * Maps a page's media request to the runtime permissions it needs.
 */
package com.zenmevio.adblocker.utils.permissions

import android.Manifest
import android.webkit.PermissionRequest

object PermissionRequestUtils {
    /** The Android permissions that a page's request needs. */
    @JvmStatic
    fun requiredPermissions(request: PermissionRequest): List<String> = request.resources.mapNotNull {
        // Any other resource needs no runtime permission here and is dropped, so the list may be
        // empty.
        when (it) {
            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
            PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
            else -> null
        }
    }
}
