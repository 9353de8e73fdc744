/*
 * Lets the user pick a directory under external storage through a chain of list dialogs and
 * returns it to the caller as a file Uri. Each FolderPickerDialog lists one directory. Choosing an
 * entry shows a new dialog for the child or parent and dismisses the current one, so only the
 * newest dialog stays open. OK sets RESULT_OK with the current path and finishes; Cancel, or Back
 * at the root, finishes without setting a result here.
 */
package com.zenmevio.adblocker.download.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import com.zenmevio.adblocker.R
import java.io.File

/**
 * The first dialog is created only on a fresh start, because the FragmentManager restores a
 * showing dialog after recreation.
 */
class FallbackFolderSelectActivity : AppCompatActivity() {
    /**
     * Folder Picker Dialog
     */
    class FolderPickerDialog : DialogFragment() {
        companion object {
            private const val ARG_ROOT = "root"
            private const val ARG_PATH = "path"

            /**
             * Root and path travel in the arguments Bundle, so a recreated dialog reopens at the
             * same place.
             */
            fun newInstance(root: String, path: String) = FolderPickerDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_ROOT, root)
                    putString(ARG_PATH, path)
                }
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

            val activity = activity ?: throw IllegalStateException()
            val args = arguments ?: throw IllegalArgumentException()

            val root = args.getString(ARG_ROOT)
            val path = args.getString(ARG_PATH)

            // collect the sorted names of the subfolders
            val selectedDir = File(path)
            // listFiles returns null for a missing or unreadable directory, which gives an empty
            // list instead of a crash.
            val folders = (selectedDir.listFiles() ?: emptyArray()).asSequence()
                .filter { it.isDirectory }
                .map { it.name }
                .sorted()
                .toMutableList()

            // add the item that allows the user to go one folder up.
            val hasRoot = path != root
            // Comparing path to root as strings stops navigation above root. At root R only
            // subfolders are listed; at R/Music, index 0 is ../ and the subfolders follow.
            if (hasRoot) {
                folders.add(0, "../")
            }

            return run {
                // Outside touches do nothing, and Back is handled by the key listener below
                // instead.
                isCancelable = false

                AlertDialog.Builder(activity)
                    .setTitle(selectedDir.name)
                    .setNegativeButton(android.R.string.cancel) { _, _ ->
                        activity.finish()
                    }
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        activity.setResult(
                            Activity.RESULT_OK, Intent().apply {
                                // The result is the directory this dialog shows, not any listed
                                // entry.
                                data = Uri.fromFile(File(path))
                            }
                        )
                        activity.finish()
                    }
                    .setItems(folders.toTypedArray()) { _, which ->
                        if (hasRoot && which == 0) {
                            // the user wants to go one folder up
                            showFolder(root, selectedDir.parent)
                        } else {
                            // traverse one folder down
                            val further = "$path/${folders[which]}"
                            // folders[which] needs no offset, because the list itself holds ../ at
                            // index 0.
                            showFolder(root, further)
                        }

                        // The next dialog carries its own path in its arguments, so nothing else
                        // tracks the current position.
                        dismiss()
                    }
                    .setOnKeyListener { _, keyCode, event ->
                        return@setOnKeyListener when {
                            // Acting only on ACTION_UP makes one Back press take one step, instead
                            // of one step for the down event and another for the up.
                            event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK -> {
                                when {
                                    hasRoot -> {
                                        // the user wants to go one folder up
                                        showFolder(root, selectedDir.parent)
                                        dismiss()
                                    }
                                    else -> activity.finish()
                                }
                                true
                            }
                            else -> false
                        }
                    }
                    .create()
            }
        }

        /**
         * Each new dialog is shown under the same tag through the fragment manager that hosts the
         * current one.
         */
        private fun showFolder(root: String, path: String) {
            val folderDialog = newInstance(root, path)
            folderDialog.show(requireFragmentManager(), "dialog")
        }
    }

    // We want that initial selection to be to root path.
    private val rootPath = Environment.getExternalStorageDirectory().path

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_base)
        if (savedInstanceState == null) {
            // Both root and start path are the storage root, so the first dialog has no ../ entry.
            FolderPickerDialog.newInstance(rootPath, rootPath).show(supportFragmentManager, "dialog")
        }
    }
}
