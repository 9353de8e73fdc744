/*
 * Builds a confirmation dialog from a page's download details, which create stores as fragment
 * arguments. When the dialog opens, it derives a file name and shows the size or the URL. On OK it
 * packs the URL, the chosen name, the referer and the user agent into a DownloadTask and sends it
 * to DownloadService as an intent extra. Nothing starts until OK is pressed.
 */
package com.zenmevio.adblocker.download.ui.adapter

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.text.format.Formatter
import android.webkit.URLUtil
import android.widget.EditText
import com.zenmevio.adblocker.R
import com.zenmevio.adblocker.download.core.model.DownloadRequest
import com.zenmevio.adblocker.download.http.DownloadStatusFormatter
import com.zenmevio.adblocker.download.service.DownloadService
import com.zenmevio.adblocker.download.service.DownloadTask

/** Shows the file name (editable) and size of a page's download; OK hands it to DownloadService. */
class DownloadDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val args = requireArguments()
        // create always puts the URL, so the !! only fails for a fragment built without it.
        val url = args.getString(ARG_URL)!!
        val contentDisposition = args.getString(ARG_DISPOSITION)
        val mimeType = args.getString(ARG_MIME)
        // A name parsed from the Content-Disposition header wins; when the header is absent or
        // parses to null, URLUtil guesses from the URL, the header and the MIME type.
        val name = contentDisposition?.let { DownloadStatusFormatter.parseFileName(it) }
            ?: URLUtil.guessFileName(url, contentDisposition, mimeType)
        val nameView = EditText(context).apply { setText(name) }
        val length = args.getLong(ARG_LENGTH)
        return AlertDialog.Builder(context)
            .setTitle(R.string.download)
            .setMessage(if (length > 0) Formatter.formatFileSize(context, length) else url)
            .setView(nameView)
            .setPositiveButton(R.string.download) { _, _ ->
                val task = DownloadTask(url, nameView.text.toString().trim().ifEmpty { name },
                    DownloadRequest(args.getString(ARG_REFERER), args.getString(ARG_USER_AGENT)))
                context.startService(Intent(context, DownloadService::class.java).putExtra(DownloadService.EXTRA_TASK, task))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    /**
     * Fails fast if the fragment was not made through create.
     */
    private fun requireArguments() = arguments ?: throw IllegalStateException("no arguments")

    companion object {
        private const val ARG_URL = "url"
        private const val ARG_USER_AGENT = "user_agent"
        private const val ARG_DISPOSITION = "content_disposition"
        private const val ARG_MIME = "mime_type"
        private const val ARG_LENGTH = "content_length"
        private const val ARG_REFERER = "referer"

        // Each value stored here is read back under the same key in onCreateDialog.
        @JvmStatic
        fun create(context: Context, url: String, userAgent: String?, contentDisposition: String?, mimeType: String?,
                   contentLength: Long, referer: String?): DownloadDialogFragment =
            DownloadDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_URL, url)
                    putString(ARG_USER_AGENT, userAgent)
                    putString(ARG_DISPOSITION, contentDisposition)
                    putString(ARG_MIME, mimeType)
                    putLong(ARG_LENGTH, contentLength)
                    putString(ARG_REFERER, referer)
                }
            }
    }
}
