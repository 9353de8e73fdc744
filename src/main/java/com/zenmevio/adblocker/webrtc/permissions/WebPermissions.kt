/*
 * Stores one PermissionState for each of four WebView resource kinds and translates between these
 * fields and PermissionRequest resource strings. grant, deny and create all go through
 * applyStates, which maps each known string to its field, and the query methods read the same
 * fields back. Strings other than the four constants are ignored when states are set, count as
 * granted in allGranted and count as configured in anyUnconfigured. Equality and hashing cover
 * only the four states, not id.
 */
package com.zenmevio.adblocker.webrtc.permissions

import android.os.Build
import java.io.Serializable

/**
 * id defaults to -1, and create leaves it there until a caller assigns a value.
 */
class WebPermissions(
    var id: Long = -1L,
    var camera: PermissionState = PermissionState.UNCONFIGURED,
    var microphone: PermissionState = PermissionState.UNCONFIGURED,
    var midi: PermissionState = PermissionState.UNCONFIGURED,
    var mediaId: PermissionState = PermissionState.UNCONFIGURED
) : Serializable {
    fun getGrantedResources(): Array<String> {
        val resources = mutableListOf<String>()
        if (camera == PermissionState.GRANTED) resources += android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
        if (microphone == PermissionState.GRANTED) resources += android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
        // MIDI is reported only on API 23 (M) and above, even when midi is GRANTED. Resources are
        // added in a fixed order: video, audio, MIDI, media id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && midi == PermissionState.GRANTED) resources += android.webkit.PermissionRequest.RESOURCE_MIDI_SYSEX
        if (mediaId == PermissionState.GRANTED) resources += android.webkit.PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID
        return resources.toTypedArray()
    }

    fun grant(resources: Array<String>) {
        applyStates(this, resources, PermissionState.GRANTED)
    }

    fun deny(resources: Array<String>) {
        applyStates(this, resources, PermissionState.DENIED)
    }

    /**
     * An empty array gives true, and unknown strings never make the result false.
     */
    fun allGranted(resources: Array<String>): Boolean {
        return resources.all {
            when (it) {
                android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE -> camera == PermissionState.GRANTED
                android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE -> microphone == PermissionState.GRANTED
                android.webkit.PermissionRequest.RESOURCE_MIDI_SYSEX -> midi == PermissionState.GRANTED
                android.webkit.PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID -> mediaId == PermissionState.GRANTED
                else -> true
            }
        }
    }

    /**
     * An empty array gives false. A DENIED field counts as configured, so only UNCONFIGURED makes
     * this true.
     */
    fun anyUnconfigured(resources: Array<String>): Boolean {
        return resources.any {
            when (it) {
                android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE -> camera == PermissionState.UNCONFIGURED
                android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE -> microphone == PermissionState.UNCONFIGURED
                android.webkit.PermissionRequest.RESOURCE_MIDI_SYSEX -> midi == PermissionState.UNCONFIGURED
                android.webkit.PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID -> mediaId == PermissionState.UNCONFIGURED
                else -> false
            }
        }
    }

    // Equality ignores the id
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other is WebPermissions) {
            return camera == other.camera && microphone == other.microphone && midi == other.midi && mediaId == other.mediaId
        }
        return false
    }

    /**
     * Each state code (0 to 2) goes into its own two-bit slot at shifts 0, 2, 4 and 6, so
     * different combinations get different hashes. For example, camera GRANTED and microphone
     * DENIED with the rest UNCONFIGURED gives 1 + (2 shl 2) = 9.
     */
    override fun hashCode(): Int {
        return camera.getValue() + (microphone.getValue() shl 2) + (midi.getValue() shl 4) + (mediaId.getValue() shl 6)
    }

    override fun toString(): String {
        return "WebPermissions(id=$id, camera=$camera, microphone=$microphone, midi=$midi, mediaId=$mediaId)"
    }

    companion object {
        fun create(
            resources: Array<String>,
            state: PermissionState = PermissionState.GRANTED
        ): WebPermissions {
            // Fields whose resource is not listed stay UNCONFIGURED, so
            // create(arrayOf(RESOURCE_VIDEO_CAPTURE)) sets only camera to GRANTED.
            val permissions = WebPermissions()
            applyStates(permissions, resources, state)
            return permissions
        }

        private fun applyStates(
            permissions: WebPermissions,
            resources: Array<String>,
            state: PermissionState
        ) {
            // Entries are applied in order and unknown strings are skipped.
            for (resource in resources) {
                when (resource) {
                    android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE -> permissions.camera = state
                    android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE -> permissions.microphone = state
                    android.webkit.PermissionRequest.RESOURCE_MIDI_SYSEX -> permissions.midi = state
                    android.webkit.PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID -> permissions.mediaId = state
                }
            }
        }
    }
}
