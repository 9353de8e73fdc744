/*
 * Extracts a theme zip from a content URI into a timestamp-named folder under the app's temp theme
 * directory, checks its manifest, then renames that folder to the sanitized theme name. Each
 * failure path deletes the extraction folder and returns a ThemeResult with a localized error
 * message, while success returns the manifest's name. A folder with the same name is replaced
 * unless its manifest names a different package or the same version. The work runs in
 * CoroutineUtils.async, so callers await the returned Deferred.
 */
package com.zenmevio.adblocker.theme

import android.content.Context
import android.net.Uri
import com.zenmevio.adblocker.BrowserApplication
import com.zenmevio.adblocker.R
import com.zenmevio.adblocker.theme.ThemeManifest.ThemeManifestException
import com.zenmevio.adblocker.utils.CoroutineUtils
import com.zenmevio.adblocker.utils.ErrorLogger
import com.zenmevio.adblocker.utils.FileUtils
import kotlinx.coroutines.Deferred
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

suspend fun installTheme(context: Context, uri: Uri): Deferred<ThemeResult> = CoroutineUtils.async {
    val cacheThemeZipRoot = File(BrowserApplication.tempDir(), "theme")
    // Extraction goes to a timestamp-named sibling of the installed themes, so a failed import can
    // be deleted as a whole without touching them.
    val tmpPathString = System.currentTimeMillis().toString()
    val cacheThemeZipPath = File(cacheThemeZipRoot, tmpPathString)

    try {
        ZipInputStream(context.contentResolver.openInputStream(uri)).use { zin ->
            var zipEntry: ZipEntry? = null
            // One 8 KB buffer is reused for every file entry.
            val data = ByteArray(8192)
            while (zin.nextEntry.also { zipEntry = it } != null) {
                val entryName = zipEntry!!.name
                val entryFile = File(cacheThemeZipPath, entryName)
                // Reject entries that resolve outside the extraction folder
                if (!entryFile.canonicalPath.startsWith(cacheThemeZipPath.canonicalPath + File.separator)) {
                    FileUtils.delete(cacheThemeZipPath)
                    return@async ThemeResult(false, context.getString(R.string.theme_unknown_error))
                }
                if (zipEntry!!.isDirectory) {
                    // Removing an existing path first means a false from mkdirs signals a real
                    // failure, not an existing folder.
                    if (entryFile.exists()) {
                        FileUtils.delete(entryFile)
                    }
                    if (!entryFile.mkdirs()) {
                        FileUtils.delete(cacheThemeZipPath)
                        return@async ThemeResult(false, context.getString(R.string.cant_create_folder))
                    }
                } else {
                    if (entryFile.exists()) {
                        FileUtils.delete(entryFile)
                    } else {
                        // Parents are created here because a zip may list a file before, or
                        // without, its directory entry.
                        if (!entryFile.parentFile.exists() && !entryFile.parentFile.mkdirs()) {
                            FileUtils.delete(cacheThemeZipPath)
                            return@async ThemeResult(false, context.getString(R.string.cant_create_folder))
                        }
                    }
                    FileOutputStream(entryFile).use { out ->
                        var bytesRead = 0
                        // read stops at the end of the current entry, so only that entry's bytes
                        // go to this file before nextEntry advances.
                        while (zin.read(data).also { bytesRead = it } > 0) {
                            out.write(data, 0, bytesRead)
                        }
                    }
                }
            }
        }
    } catch (ioException: IOException) {
        // Any IOException from opening the URI, reading the zip or writing files aborts the whole
        // import.
        ioException.printStackTrace()
        FileUtils.delete(cacheThemeZipPath)
        return@async ThemeResult(false, context.getString(R.string.theme_unknown_error))
    }


    val manifestFile = File(cacheThemeZipPath, ThemeManifest.fileName())
    var manifest: ThemeManifest? = null
    try {
        // read may return null, which is handled below as a missing manifest.
        manifest = ThemeManifest.read(manifestFile)
    } catch (themeManifestException: ThemeManifestException) {
        FileUtils.delete(cacheThemeZipPath)
        return@async ThemeResult(false,
                context.getString(when (themeManifestException.errorCode) {
                    1 -> R.string.theme_broken_manifest
                    2 -> R.string.theme_unknown_version
                    else -> R.string.theme_unknown_error
                }))
    }
    if (manifest == null) {
        FileUtils.delete(cacheThemeZipPath)
        return@async ThemeResult(false, context.getString(R.string.theme_manifest_not_found))
    }

    // The sanitized name becomes the install folder, and a name left empty by sanitizing counts as
    // a broken manifest.
    val themeName = FileUtils.sanitizeFileName(manifest.name)
    if (themeName.isEmpty()) {
        FileUtils.delete(cacheThemeZipPath)
        return@async ThemeResult(false, context.getString(R.string.theme_broken_manifest))
    }
    val finalThemeFile = File(cacheThemeZipRoot, themeName)
    var hasSameFolder = false
    if (finalThemeFile.exists()) {
        hasSameFolder = true
        if (finalThemeFile.isDirectory) {
            val oldThemeFile = File(finalThemeFile, ThemeManifest.fileName())
            if (oldThemeFile.exists()) {
                var oldManifest: ThemeManifest? = null
                try {
                    oldManifest = ThemeManifest.read(oldThemeFile)
                    if (oldManifest != null) {
                        // A different package under the same name blocks the import, and the same
                        // package at the same version is reported as already installed; any other
                        // version falls through and replaces the old folder.
                        if (oldManifest.packageName != manifest.packageName) {
                            FileUtils.delete(cacheThemeZipPath)
                            return@async ThemeResult(false, context.getString(R.string.theme_same_name, manifest.name))

                        } else if (oldManifest.version == manifest.version) {
                            FileUtils.delete(cacheThemeZipPath)
                            return@async ThemeResult(false, context.getString(R.string.theme_installed_version))
                        }
                    }
                } catch (themeManifestException: ThemeManifestException) {
                    // An unreadable old manifest is only logged, and the old folder is still
                    // replaced.
                    ErrorLogger.log(themeManifestException)
                }

            }
        }
    }
    // Replacement also covers a plain file, or a folder without a manifest, under that name.
    if (hasSameFolder) {
        FileUtils.delete(finalThemeFile)
    }
    // On success the extraction folder itself becomes the theme folder, so nothing is left to
    // clean up.
    if (cacheThemeZipPath.renameTo(finalThemeFile)) {
        return@async ThemeResult(true, manifest.name)
    }
    FileUtils.delete(cacheThemeZipPath)
    ThemeResult(false, context.getString(R.string.theme_unknown_error))
}
