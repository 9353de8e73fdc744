/*
 * Keeps saved pages as web-archive files in a private folder, with their titles in a
 * SharedPreferences file keyed by file name. save writes both the file and the title. pages lists
 * the files, and the fragment shows them with their stored titles.
 */
package com.zenmevio.adblocker.readitlater

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.ListView
import com.zenmevio.adblocker.BrowserActivity
import java.io.File

/** The pages saved for later, newest first: a tap opens the saved copy. */
class ReadItLaterFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val list = ListView(context)
        list.id = android.R.id.list
        val pages = pages(context)
        val titles = titles(context)
        list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1,
            pages.map { titles.getString(it.name, null) ?: it.name })
        // The rows are built from the same pages list, so position indexes the right file.
        list.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(context, BrowserActivity::class.java).setAction(Intent.ACTION_VIEW)
                .setData(Uri.fromFile(pages[position])).putExtra("shouldOpenInNewTab", true))
        }
        return list
    }

    companion object {
        /**
         * Calling mkdirs on every use makes sure the folder exists before it is listed or written.
         */
        private fun folder(context: Context) = File(context.filesDir, "readitlater").apply { mkdirs() }

        private fun titles(context: Context) = context.getSharedPreferences("readitlater", Context.MODE_PRIVATE)

        /** Saves the page as a web archive, with its title. */
        @JvmStatic
        fun save(context: Context, webView: WebView) {
            // A millisecond timestamp name makes newest-first a descending sort by name, as pages
            // does, while the names keep the same digit count.
            val name = "${System.currentTimeMillis()}.mht"
            titles(context).edit().putString(name, webView.title ?: webView.url ?: name).apply()
            webView.saveWebArchive(File(folder(context), name).path)
        }

        /** The saved archives, newest first. */
        @JvmStatic
        fun pages(context: Context): List<File> =
            (folder(context).listFiles() ?: emptyArray()).filter { it.name.endsWith(".mht") }.sortedByDescending { it.name }
    }
}
