/*
 * Shows a paged list of downloads from DownloadDatabase in a RecyclerView, with one row per
 * DownloadInfo. The first 100 records are read when the adapter is built, and loadMore appends the
 * next page of 100. bindViewHolder fills each row's text and progress bar according to the
 * record's status. It also forwards clicks and context-menu requests to the DownloadItemActions
 * listener with the row's current position. updateItem and removeItem change only the in-memory
 * list and then notify the RecyclerView.
 */
package com.zenmevio.adblocker.download.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.zenmevio.adblocker.R
import com.zenmevio.adblocker.ResourceIds.ListItemIds
import com.zenmevio.adblocker.download.core.model.DownloadInfo
import com.zenmevio.adblocker.download.http.DownloadStatusFormatter
import com.zenmevio.adblocker.download.service.DownloadDatabase
import kotlinx.android.extensions.LayoutContainer

class DownloadListAdapter(private val context: Context,
                          private val database: DownloadDatabase,
                          private val listener: DownloadItemActions) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the rows in display order; the first page starts at offset 0.
     */
    private val items: MutableList<DownloadInfo> = ArrayList(database.getPage(0, 100))
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only produces DownloadViewHolder instances.
        bindViewHolder(holder as DownloadViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemViewHolder(parent, viewType)
    }

    fun createItemViewHolder(parent: ViewGroup, viewType: Int): DownloadViewHolder {
        val itemView = inflater.inflate(R.layout.fragment_download_list_item, parent, false)
        return DownloadViewHolder(itemView)
    }

    fun bindViewHolder(holder: DownloadViewHolder, position: Int) {
        val info = items[position]
        info.request.prepare()

        // commonly used
        holder.containerView.findViewById<TextView>(ListItemIds.filenameTextView).text = info.fileName
        holder.containerView.findViewById<TextView>(ListItemIds.urlTextView).text = info.url

        // Status picks the status text: 1 shows download_success, 4 and 516 show download_paused,
        // 0 shows live progress, 2 shows download_cancel, and any other value shows download_fail.
        // The progress bar stays visible only for status 0.
        when (info.status) {
            1 -> {
                holder.containerView.findViewById<TextView>(ListItemIds.statusTextView)
                        .setText(R.string.download_success)
                holder.containerView.findViewById<ProgressBar>(ListItemIds.progressBar).visibility = View.GONE
            }
            4, 516 -> {
                holder.containerView.findViewById<TextView>(ListItemIds.statusTextView)
                        .setText(R.string.download_paused)
                holder.containerView.findViewById<ProgressBar>(ListItemIds.progressBar).visibility = View.GONE
            }
            0 -> {
                holder.containerView.findViewById<TextView>(ListItemIds.statusTextView).text =
                        DownloadStatusFormatter.formatProgress(info, context)
                with (holder.containerView.findViewById<ProgressBar>(ListItemIds.progressBar)) {
                    visibility = View.VISIBLE
                    max = info.totalBytes.toInt()
                    progress = info.downloadedBytes.toInt()
                    // An unknown size, where totalBytes is zero or less, makes the bar
                    // indeterminate; with totalBytes 200 and downloadedBytes 50 the bar shows 50
                    // of 200.
                    isIndeterminate = info.totalBytes <= 0
                }
            }
            2 -> {
                holder.containerView.findViewById<TextView>(ListItemIds.statusTextView)
                        .setText(R.string.download_cancel)
                holder.containerView.findViewById<ProgressBar>(ListItemIds.progressBar).visibility = View.GONE
            }
            else -> {
                holder.containerView.findViewById<TextView>(ListItemIds.statusTextView)
                        .setText(R.string.download_fail)
                holder.containerView.findViewById<ProgressBar>(ListItemIds.progressBar).visibility = View.GONE
            }
        }

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The position is read from adapterPosition at click time instead of capturing the
                // bound position, so the index stays correct after rows above are removed; it can
                // be RecyclerView.NO_POSITION (-1) while a layout is pending.
                listener.onItemClick(view, holder.adapterPosition)
            }
        })

        holder.itemView.setOnCreateContextMenuListener(object : View.OnCreateContextMenuListener {
            override fun onCreateContextMenu(menu: ContextMenu, view: View, menuInfo: ContextMenu.ContextMenuInfo?) {
                listener.onCreateItemMenu(menu, view, menuInfo, holder.adapterPosition)
            }
        })
    }

    /**
     * Replaces the row whose id matches and redraws only that row; a record that is not in the
     * list is ignored.
     */
    fun updateItem(info: DownloadInfo) {
        val index = indexOf(info)
        if (index >= 0) {
            items[index] = info
            notifyItemChanged(index)
        }
    }

    fun getItem(position: Int): DownloadInfo? {
        return items.getOrNull(position)
    }

    /**
     * Negative positions, such as NO_POSITION, are ignored.
     */
    fun removeItem(position: Int) {
        if (position >= 0) {
            items.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * Matches by id rather than object equality, so a fresh DownloadInfo for the same download
     * finds its row; returns -1 when there is no match.
     */
    fun indexOf(data: DownloadInfo): Int {
        var index: Int = 0
        for (info in items) {
            if (info.id == data.id) {
                return index
            }
            index++
        }
        return -1
    }

    fun loadMore() {
        // The current row count is the offset of the next page, so with 100 rows loaded this
        // requests records from 100 onward.
        items.addAll(database.getPage(itemCount, 100))
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class DownloadViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
            LayoutContainer

}
