/*
 * Covers the Android runtime permissions the browser asks for and the per-site answers it stores.
 * Request is a fake PermissionRequest that records whether grant or deny was called. ask passes it
 * to the chrome client and either clicks a button on the site dialog or asserts that no dialog
 * appeared, meaning a stored answer decided. denyOpenRequest answers the pending system permission
 * request with every permission denied, which is how the rationale dialog and the geolocation
 * fallback are reached.
 */
package com.zenmevio.adblocker

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import com.zenmevio.adblocker.browser.PermissionRationaleDialog
import com.zenmevio.adblocker.settings.prefs.AppData
import com.zenmevio.adblocker.webkit.BrowserChromeClient
import com.zenmevio.adblocker.webrtc.PermissionDatabase
import com.zenmevio.adblocker.webrtc.permissions.PermissionState
import com.zenmevio.adblocker.webrtc.permissions.WebPermissions
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Android permissions, and what a site may use. */
class PermissionsTest : AppTest() {
    private val browser by lazy { Robolectric.buildActivity(BrowserActivity::class.java).setup().get() }
    private val chrome get() = shadowOf(browser.tabManager.currentTab.webView).webChromeClient as BrowserChromeClient

    /**
     * The origin is built from the host alone, and that host is the key the answers are stored
     * under.
     */
    private class Request(private val host: String, private val wanted: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://$host/")
        override fun getResources() = arrayOf(wanted)
        override fun grant(resources: Array<String>) {
            granted = resources
        }
        override fun deny() {
            denied = true
        }
    }

    /** Sends a request; answers the site dialog with the button if one shows. */
    private fun ask(host: String, button: Int? = null, wanted: String = PermissionRequest.RESOURCE_VIDEO_CAPTURE): Request {
        // Counting dialogs beforehand lets a call without a button prove that no new site dialog
        // was shown.
        val dialogs = ShadowDialog.getShownDialogs().size
        val request = Request(host, wanted)
        chrome.onPermissionRequest(request)
        if (button == null) {
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        } else {
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        }
        idle()
        return request
    }

    @Test
    fun aSiteAnswerIsStoredPerHostAndAnswersItsNextRequests() {
        // The app already holds the camera permission, so only the site dialog decides.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), ask("cam.example", DialogInterface.BUTTON_POSITIVE).granted)
        assertEquals(PermissionState.GRANTED, PermissionDatabase.getInstance(browser).getPermissions("cam.example")!!.camera)
        // Asking again without a button shows the stored GRANTED answer being applied with no
        // dialog.
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), ask("cam.example").granted)

        assertTrue(ask("no.example", DialogInterface.BUTTON_NEGATIVE).denied)
        assertEquals(PermissionState.DENIED, PermissionDatabase.getInstance(browser).getPermissions("no.example")!!.camera)
        assertTrue(ask("no.example").denied)

        // Camera granted, microphone denied: a microphone request grants nothing.
        PermissionDatabase.getInstance(browser).savePermissions("mixed.example",
            WebPermissions(camera = PermissionState.GRANTED, microphone = PermissionState.DENIED))
        // The audio request is decided by the stored microphone answer alone, even though the
        // camera answer is granted.
        val microphone = ask("mixed.example", wanted = PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        assertTrue(microphone.denied && microphone.granted == null)

        // A schema upgrade forgets every answer and leaves the table in place.
        val database = PermissionDatabase.getInstance(browser)
        // Upgrading from version 1 to 2 drops every stored row, so a host answered earlier now
        // reads as null.
        database.onUpgrade(database.writableDatabase, 1, 2)
        assertNull(database.getPermissions("cam.example"))
    }

    /** Answers the open Android permission request the way the system does, all denied. */
    private fun denyOpenRequest(): Array<String> {
        // Robolectric records requestPermissions as an activity started for result. The reply
        // copies its names and marks each one PERMISSION_DENIED.
        val request = shadowOf(browser).nextStartedActivityForResult
        val names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        shadowOf(browser).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_DENIED }))
        idle()
        return names
    }

    @Test
    fun firstStartAsksLocationAndStorageAndDeniedOnesLeadToRationaleAndGeolocationOff() {
        // Idling lets the first-start permission request be issued before it is answered.
        idle()
        val firstStart = denyOpenRequest()
        assertTrue(firstStart.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        assertTrue(firstStart.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        // Denying at first start shows the rationale dialog under the tag "permission".
        assertTrue(browser.supportFragmentManager.findFragmentByTag("permission") is PermissionRationaleDialog)

        var allowed: Boolean? = null
        // With the rationale flag set, the geolocation prompt requests fine and coarse location in
        // that order.
        shadowOf(browser.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        chrome.onGeolocationPermissionsShowPrompt("https://map.example", GeolocationPermissions.Callback { _, allow, _ -> allowed = allow })
        idle()
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), denyOpenRequest().toList())
        // Only one request is made for the prompt.
        assertNull(shadowOf(browser).nextStartedActivityForResult)
        assertEquals(false, allowed)
        // Initializing AppData again shows that web_geolocation was stored as off after the
        // denial, not just changed in memory.
        AppData.initialize(browser)
        assertFalse(AppData.web_geolocation.get())
    }
}
