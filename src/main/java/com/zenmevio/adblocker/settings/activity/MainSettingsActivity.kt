/*
 * Shows a preference screen built in code from AppData items. Each preference writes its value
 * straight into its item and saves that one item through AppData.save, bypassing the framework's
 * own persistence. A folder choice comes back through onActivityResult. The backup and restore
 * rows start a loader in the host activity, which toasts the outcome.
 */
package com.zenmevio.adblocker.settings.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.SwitchPreference
import android.support.v4.app.LoaderManager
import android.support.v4.content.Loader
import android.text.InputType
import android.widget.Toast
import com.zenmevio.adblocker.BrowserApplication
import com.zenmevio.adblocker.R
import com.zenmevio.adblocker.download.ui.FallbackFolderSelectActivity
import com.zenmevio.adblocker.settings.prefs.AppData
import com.zenmevio.adblocker.speeddial.backup.DatabaseBackupTask
import com.zenmevio.adblocker.speeddial.backup.DatabaseRestoreTask
import com.zenmevio.adblocker.theme.ThemeManifest
import com.zenmevio.adblocker.utils.activity.BaseActivity
import java.io.File

/** Settings: one preference per AppData item, the download folder, the theme, speed-dial backups. */
class MainSettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_base)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (savedInstanceState == null) {
            // Added only on first creation, since after recreation the fragment manager restores
            // it. The framework fragmentManager is used because SettingsFragment is a platform
            // PreferenceFragment.
            fragmentManager.beginTransaction().add(R.id.container, SettingsFragment()).commit()
        }
    }

    /** Runs the speed-dial backup (BACKUP) or restore (RESTORE) and toasts how it went. */
    fun runSpeedDialTask(id: Int) {
        // restartLoader drops any earlier loader under the same id, so each click starts a fresh
        // run.
        LoaderManager.getInstance(this).restartLoader(id, null, object : LoaderManager.LoaderCallbacks<Boolean> {
            // Any id other than BACKUP makes a restore; both kinds get the same backupFile.
            override fun onCreateLoader(loaderId: Int, args: Bundle?): Loader<Boolean> =
                if (loaderId == BACKUP) DatabaseBackupTask(this@MainSettingsActivity, backupFile())
                else DatabaseRestoreTask(this@MainSettingsActivity, backupFile())

            override fun onLoadFinished(loader: Loader<Boolean>, result: Boolean) {
                val text = when (loader.id) {
                    BACKUP -> if (result) R.string.backup_done else R.string.backup_failed
                    else -> if (result) R.string.restore_done else R.string.restore_failed
                }
                Toast.makeText(this@MainSettingsActivity, text, Toast.LENGTH_SHORT).show()
                // Destroying the loader after the toast keeps its finished result from being
                // delivered again later.
                LoaderManager.getInstance(this@MainSettingsActivity).destroyLoader(loader.id)
            }

            override fun onLoaderReset(loader: Loader<Boolean>) = Unit
        })
    }

    class SettingsFragment : PreferenceFragment() {
        /**
         * The loop below adds these in this order, so the map's order is the on-screen order.
         */
        private val titles = mapOf(
            AppData.detailed_log to R.string.pref_detailed_log,
            AppData.slow_rendering to R.string.pref_slow_rendering,
            AppData.searchUrl to R.string.pref_search_url,
            AppData.language to R.string.pref_language,
            AppData.web_geolocation to R.string.pref_web_geolocation,
            AppData.multi_finger_gesture_sensitivity to R.string.pref_gesture_sensitivity,
            AppData.downloadMode to R.string.pref_download_mode,
            AppData.showTabIcons to R.string.pref_show_tab_icons,
            AppData.privateTabsDisabled to R.string.pref_private_tabs_disabled,
            AppData.privateTabsByDefault to R.string.pref_private_tabs_by_default,
            AppData.fullscreen to R.string.pref_fullscreen,
            AppData.orientation to R.string.pref_orientation
        )

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val context = activity
            val screen = preferenceManager.createPreferenceScreen(context)
            for ((item, title) in titles) screen.addPreference(itemPreference(item).apply {
                key = item.key
                setTitle(title)
                // Not persistent, so the framework never writes its own SharedPreferences; values
                // go through AppData only.
                isPersistent = false
            })
            screen.addPreference(Preference(context).apply {
                key = AppData.DOWNLOAD_ROOT.key
                setTitle(R.string.pref_download_folder)
                summary = AppData.DOWNLOAD_ROOT.get()
                setOnPreferenceClickListener {
                    // The chosen folder returns in onActivityResult under REQUEST_FOLDER.
                    startActivityForResult(Intent(context, FallbackFolderSelectActivity::class.java), REQUEST_FOLDER)
                    true
                }
            })
            screen.addPreference(themePreference())
            screen.addPreference(taskPreference("speeddial_backup", R.string.pref_speeddial_backup, BACKUP))
            screen.addPreference(taskPreference("speeddial_restore", R.string.pref_speeddial_restore, RESTORE))
            preferenceScreen = screen
        }

        /**
         * The preference type follows the item's current value. A Boolean gives a switch,
         * downloadMode gives a list, any other Int gives a signed number field, and anything else
         * gives a text field.
         */
        @Suppress("UNCHECKED_CAST")
        private fun itemPreference(item: AppData.Item<*>): Preference = when (val value = item.get()) {
            is Boolean -> SwitchPreference(activity).apply {
                isChecked = value
                onChange { (item as AppData.Item<Boolean>).set(it as Boolean); true }
            }
            is Int -> if (item === AppData.downloadMode) ListPreference(activity).apply {
                setEntries(R.array.download_modes)
                // Entry values are positions as strings, so the stored Int is an entry index: mode
                // 2 selects the third entry.
                entryValues = Array(entries.size) { it.toString() }
                this.value = value.toString()
                summary = entry
                onChange { mode ->
                    (item as AppData.Item<Int>).set((mode as String).toInt())
                    // The summary indexes entries by the new value, so a mode must stay below the
                    // entry count.
                    summary = entries[item.get()]
                    true
                }
            } else EditTextPreference(activity).apply {
                text = value.toString()
                summary = text
                editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                // Text that fails toIntOrNull, such as a lone minus sign, is rejected, leaving the
                // item and field unchanged.
                onChange { text ->
                    val number = (text as String).toIntOrNull() ?: return@onChange false
                    (item as AppData.Item<Int>).set(number)
                    summary = text
                    true
                }
            }
            else -> EditTextPreference(activity).apply {
                text = value.toString()
                summary = text
                onChange { text ->
                    (item as AppData.Item<String>).set(text as String)
                    summary = text
                    true
                }
            }
        }

        /** An accepted change is kept at once. */
        private fun Preference.onChange(apply: (Any) -> Boolean) {
            // The change is applied first. If it is accepted, the item is found by this
            // preference's key and saved alone, so a rejected value saves nothing. Every key used
            // here must belong to an AppData item, or first throws.
            setOnPreferenceChangeListener { _, newValue ->
                apply(newValue).also { accepted ->
                    if (accepted) AppData.save(activity, AppData.items.first { it.key == key })
                }
            }
        }

        /** The built-in colours, or one of the installed themes. */
        private fun themePreference() = ListPreference(activity).apply {
            key = AppData.theme.key
            isPersistent = false
            setTitle(R.string.pref_theme)
            // Installed themes are subfolders of the temp directory's theme folder that hold a
            // manifest file; each folder name serves as both label and value.
            val installed = (File(BrowserApplication.tempDir(), "theme").listFiles() ?: emptyArray())
                .filter { File(it, ThemeManifest.fileName()).isFile }.map { it.name }.sorted()
            entries = arrayOf(getString(R.string.theme_default), *installed.toTypedArray())
            // The default label pairs with the value that AppData.theme uses for the built-in
            // colours.
            entryValues = arrayOf("", *installed.toTypedArray())
            value = AppData.theme.get()
            summary = entry
            onChange { theme ->
                AppData.theme.set(theme as String)
                // findIndexOfValue maps the new value back to its label for the summary.
                summary = entries[findIndexOfValue(theme)]
                true
            }
        }

        private fun taskPreference(key: String, title: Int, task: Int) = Preference(activity).apply {
            this.key = key
            setTitle(title)
            // The summary shows where the backup zip lives; backup and restore both use this same
            // path.
            summary = backupFile().path
            setOnPreferenceClickListener {
                (activity as MainSettingsActivity).runSpeedDialTask(task)
                true
            }
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            val folder = data?.dataString
            // Only this request, with an OK result and a data URI, changes the folder; anything
            // else is ignored.
            if (requestCode == REQUEST_FOLDER && resultCode == Activity.RESULT_OK && folder != null) {
                AppData.DOWNLOAD_ROOT.set(folder)
                // Saved at once like item changes; the summary is refreshed by hand because this
                // row has no change listener.
                AppData.save(activity, AppData.DOWNLOAD_ROOT)
                findPreference(AppData.DOWNLOAD_ROOT.key).summary = folder
            }
        }
    }

    companion object {
        const val BACKUP = 1
        const val RESTORE = 2
        /**
         * REQUEST_FOLDER shares the value 1 with BACKUP, but one is an activity request code and
         * the other a loader id, so they never meet.
         */
        private const val REQUEST_FOLDER = 1

        fun backupFile() = File(BrowserApplication.getAppDirectory(), "speeddial.zip")
    }
}
