package com.zenmevio.adblocker.webrtc

import android.content.Context
import android.webkit.PermissionRequest
import com.zenmevio.adblocker.utils.CoroutineUtils
import com.zenmevio.adblocker.utils.permissions.PermissionRequestUtils
import com.zenmevio.adblocker.webrtc.permissions.PermissionHandler
import com.zenmevio.adblocker.webrtc.permissions.PermissionState
import com.zenmevio.adblocker.webrtc.permissions.WebPermissions
import java.util.HashMap

/**
 * A manager class that manages permission requests made by web views.
 *
 * It is responsible for checking cached [WebPermissions] and redirecting requests
 * to the given [PermissionHandler].
 *
 * @property database the [PermissionDatabase] to use upon permission requests.
 */
class PermissionManager
constructor(private val database: PermissionDatabase) {

    // Per-host records, filled from the database on first lookup. A record here is the same object
    // that is later mutated and saved.
    private val cache = HashMap<String, WebPermissions>()

    /**
     * @param permissionRequest the [PermissionRequest] instance to grant.
     * @param webRtcRequest the [PermissionHandler] instance that contains context related information to request permission.
     */
    fun onPermissionRequest(
        permissionRequest: PermissionRequest,
        webRtcRequest: PermissionHandler
    ) {
        val host = permissionRequest.origin.host
        val resources = permissionRequest.resources
        val requiredPermissions = PermissionRequestUtils.requiredPermissions(permissionRequest)

        // Fetch the saved permissions for the host.
        val permissions =
            cache[host] ?: database.getPermissions(host)?.also { cache[host] = it }

        // No stored record, or any requested resource unconfigured, prompts the user. All granted
        // skips the prompt. Otherwise only the already granted subset is passed on.
        if (permissions != null && permissions.allGranted(resources)) {
            // All permissions are already granted, check if the permission checker allows it, then
            // grant.
            CoroutineUtils.launch {
                // A stored grant is still checked against the runtime check, so a revoked runtime
                // permission denies the request.
                val isAllowed = webRtcRequest.checkPermissions(requiredPermissions)

                if (isAllowed) {
                    permissionRequest.grant(resources)
                } else {
                    permissionRequest.deny()
                }
            }
        } else if (permissions == null || permissions.anyUnconfigured(resources)) {
            // The user's single answer applies to every requested resource.
            webRtcRequest.requestPermissions(host, resources) { isGranted: Boolean ->
                if (isGranted) {
                    CoroutineUtils.launch {
                        // If this check fails, nothing is stored, so the user is asked again next
                        // time.
                        val isAllowed = webRtcRequest.checkPermissions(requiredPermissions)

                        if (isAllowed) {
                            // A non-null record here is the cached object, so saving cache[host]
                            // below persists this mutation.
                            permissions?.grant(resources)
                                ?: run {
                                    this@PermissionManager.cache[host] = WebPermissions.create(resources)
                                }
                            database.savePermissions(host, this@PermissionManager.cache[host])
                            permissionRequest.grant(resources)
                        } else {
                            permissionRequest.deny()
                        }
                    }
                } else {
                    // Storing denied states lets later requests for these resources skip the
                    // prompt.
                    permissions?.deny(resources)
                        ?: run {
                            this.cache[host] =
                                WebPermissions.create(resources, PermissionState.DENIED)
                        }
                    database.savePermissions(host, this.cache[host])
                    permissionRequest.deny()
                }
            }
        } else {
            // Partial grant: of the requested resources, those stored as denied are dropped without
            // asking.
            val granted = permissions.getGrantedResources().filter { it in resources }.toTypedArray()
            if (granted.isEmpty()) {
                permissionRequest.deny()
            } else {
                permissionRequest.grant(granted)
            }
        }
    }

    companion object {
        /**
         * The first call creates the manager on top of the shared database instance.
         */
        fun getManager(context: Context): PermissionManager {
            if (getInstance() == null) {
                setInstance(PermissionManager(PermissionDatabase.getInstance(context)))
            }
            return getInstance()!!
        }

        /** Clears the cached values in the instance. */
        fun clearCache() {
            // Does nothing before a manager exists. Only in-memory records are dropped, and the
            // next request reloads them from the database.
            getInstance()?.cache?.clear()
        }

        private var instance: PermissionManager? = null

        private fun setInstance(instance: PermissionManager?) {
            Companion.instance = instance
        }

        private fun getInstance(): PermissionManager? {
            return Companion.instance
        }
    }
}
