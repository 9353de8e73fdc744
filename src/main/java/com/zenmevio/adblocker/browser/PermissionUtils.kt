package com.zenmevio.adblocker.browser

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import android.support.v7.app.AppCompatActivity
import c.a.a.a_2
import c.a.a.c_2
import com.zenmevio.adblocker.settings.prefs.AppData
import java.lang.ref.SoftReference

/**
 * Held softly so the preferences can be reclaimed under memory pressure; getPermissionPrefs
 * reloads them when the reference is cleared.
 */
private var prefsCache: SoftReference<SharedPreferences>? = null

fun Activity.hasStorageAccess(): Boolean {
    // Before the first request, only devices below Android M report access, whatever was granted.
    if (shouldAskAgain(this)) {
        // Not asked yet: only devices below Android M already have the permission
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        return false
    } else {
        // Check for storage permission
        if (hasWriteStorage()) return true
        else return false
    }
}

// Asks for location and storage permissions on the first start, afterwards for storage only
suspend fun requestPermissions(activity: AppCompatActivity, requester: a_2) {
    val permissions: Array<String>
    // Check if the user was asked this permission for the first time
    if (shouldAskAgain(activity)) {
        // Mark that was asked only once
        setNoNeedFlag(activity, true)
        // Ask for access to location and storage permission
        permissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
    } else {
        // Check if rationale is aready showing
        if (activity.supportFragmentManager.findFragmentByTag("permission") != null) {
            return
        }

        // Check storage permission if it is needed
        permissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
    }
    val rationale = requester.a(*permissions)
    requestWithRationale(activity, requester, rationale, true, true)
}

// Asks for storage permission if it is needed
suspend fun requestStoragePermission(activity: AppCompatActivity, requester: a_2) {
    val rationale = requester.a(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    requestWithRationale(activity, requester, rationale, true)
}

/**
 * Below Android M permissions are granted at install, and checkSelfPermission is only called on M
 * and above.
 */
fun Activity.hasWriteStorage() = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

// Asks for location permission regardless of its current state
suspend fun requestLocationPermission(activity: AppCompatActivity, requester: a_2) {
    val rationale = requester.a(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    )
    requestWithRationale(activity, requester, rationale, geolocation = true)
}

fun Activity.hasLocationAccess() = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

fun Context.openAppSettings(text: CharSequence) {
    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        // A "package" URI with this app's package name opens this app's own details page.
        data = Uri.fromParts("package", packageName, null)
    })
    Toast.makeText(this, text, Toast.LENGTH_LONG).apply { show() }
}

private suspend fun requestWithRationale(activity: AppCompatActivity,
                                         requester: a_2,
                                         rationale: c_2,
                                         permission: Boolean = false,
                                         geolocation: Boolean = false) {
    when (rationale) {
        is c_2.b_2 -> return
        is c_2.a_2 -> {
            // Keeps the stored geolocation setting consistent with denied location access,
            // persisting the change so it survives restarts.
            if (geolocation && !activity.hasLocationAccess() && AppData.web_geolocation.get()) {
                // Did not get location access, but we need it, unset it
                AppData.web_geolocation.set(false)
                AppData.saveWebGeolocation(activity, AppData.web_geolocation)
            }
            if (permission && !activity.hasWriteStorage()) {
                // Storage access was not given and one of facilities that are
                // interested in this permission wants it, ask for it
                requestStoragePermission(activity, requester)
            }
            return
        }
        is c_2.d_2 -> {
            // Asks for permission
            val newRationale = rationale.a()
            // Follows the next rationale with the caller's storage and geolocation flags.
            requestWithRationale(activity, requester, newRationale, permission, geolocation)
            return
        }
        is c_2.c_3 -> {
            if (permission && !activity.hasWriteStorage()) {
                // Check if rationale is aready showing
                if (activity.supportFragmentManager.findFragmentByTag("permission") != null) return
                // Shows dialog describing the necessity of storage permission if one of facilities that interested
                // in this permission was enabled before
                PermissionRationaleDialog().show(activity.supportFragmentManager, "permission")
            }
        }
    }
}

private fun setNoNeedFlag(context: Context, noNeed: Boolean) {
    // Since shouldAskAgain returns the inverse of "no_need", this writes only when the stored
    // value differs from noNeed.
    if (shouldAskAgain(context) == noNeed) {
        getPermissionPrefs(context).edit().putBoolean("no_need", noNeed).apply()
    }
}

private fun shouldAskAgain(context: Context): Boolean =
        !getPermissionPrefs(context).getBoolean("no_need", false)

private fun getPermissionPrefs(context: Context): SharedPreferences {
    val cached = prefsCache?.get()
    if (cached != null) return cached

    val preferences = context.getSharedPreferences("permission", Context.MODE_PRIVATE)
    prefsCache = SoftReference(preferences)
    return preferences
}
