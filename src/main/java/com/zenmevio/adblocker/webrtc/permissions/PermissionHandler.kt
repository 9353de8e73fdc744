/*
 * Contract for asking the user about a site's resources and for checking app permissions.
 */
package com.zenmevio.adblocker.webrtc.permissions

interface PermissionHandler {
    fun requestPermissions(origin: String, resources: Array<String>, callback: (Boolean) -> Unit)
    suspend fun checkPermissions(permissions: List<String>): Boolean
}
