/*
 * Shows stored downloads in a paged RecyclerView and turns taps and long-press menus on rows into
 * download actions. onViewCreated wires the list: scrolling asks DownloadListAdapter for more
 * items, and the adapter gets this fragment as its DownloadItemActions, so row events come back to
 * onItemClick and onCreateItemMenu. Status updates passed to the DownloadInfoListener methods are
 * merged into the adapter. Pause and cancel go to the hosting activity through callback, which is
 * set only while attached. Clearing and deleting act directly on DownloadDatabase and the adapter.
 */
package com.zenmevio.adblocker.download.ui.adapter

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.zenmevio.adblocker.BrowserActivity
import com.zenmevio.adblocker.R
import com.zenmevio.adblocker.download.DownloadFiles
import com.zenmevio.adblocker.download.core.model.DownloadInfo
import com.zenmevio.adblocker.download.http.DownloadStatusFormatter
import com.zenmevio.adblocker.download.service.DownloadDatabase
import com.zenmevio.adblocker.download.service.messaging.DownloadInfoHandler
import com.zenmevio.adblocker.download.ui.DownloadListHost
import com.zenmevio.adblocker.utils.intent.FileIntentFactory
import com.zenmevio.adblocker.utils.view.recycler.DividerItemDecoration
import com.zenmevio.adblocker.utils.view.recycler.PagingScrollListener
import org.jetbrains.anko.intentFor

class DownloadListFragment : Fragment(), DownloadInfoHandler.DownloadInfoListener, DownloadItemActions {
    /**
     * Set in onAttach only when the activity implements DownloadListHost, and cleared in onDetach.
     * While it is null, the pause and cancel menu entries do nothing.
     */
    private var callback: DownloadListHost? = null
    /**
     * Both are assigned in onViewCreated. Any row event or status update handled before that, or
     * after an early return there for a missing activity, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: DownloadListAdapter
    private lateinit var database: DownloadDatabase

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.recycler_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val activity = activity ?: return
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        val layoutManager = LinearLayoutManager(activity)

        // onLoadMore reads adapter only when the user scrolls, so the listener can be registered
        // before adapter is assigned below.
        recyclerView.addOnScrollListener(object: PagingScrollListener(layoutManager) {
            override fun onLoadMore(page: Int) {
                adapter.loadMore()
            }
        })

        recyclerView.addItemDecoration(DividerItemDecoration(activity))
        recyclerView.layoutManager = layoutManager

        database = DownloadDatabase.getInstance(activity)
        // The fragment passes itself so the adapter can route row clicks and menu creation back to
        // the two DownloadItemActions methods.
        adapter = DownloadListAdapter(activity, database, this)
        recyclerView.adapter = adapter
    }

    override fun onItemClick(view: View, position: Int) {
        val host = activity ?: return
        val info = adapter.getItem(position) ?: return
        // A tap opens only a completed download whose document file resolves. Any other status, or
        // a null file, leaves the tap without effect.
        when (info.status) {
            // 1: download completed
            1 -> {
                val documentFile = DownloadStatusFormatter.getDocumentFile(info)
                if (documentFile != null) {
                    try {
                        // If no installed app handles the file's type, startActivity throws and a
                        // toast is shown instead.
                        startActivity(FileIntentFactory.createIntent(host,
                                documentFile.uri,
                                info.fileName,
                                info.mimeType))
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(host, R.string.app_notfound, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * Entries are added in a fixed order that depends on status. For example, a pausable
     * in-progress item gets Pause, Cancel, Open URL. A completed item with a file and flag 4 gets
     * Open file, Resume, Open URL, Clear, Delete.
     */
    override fun onCreateItemMenu(menu: ContextMenu, view: View, menuInfo: ContextMenu.ContextMenuInfo?, position: Int) {
        val host = activity ?: return
        val info = adapter.getItem(position) ?: return
        // The file is looked up once, so the completed-state entry and the delete entry share the
        // same file handle.
        val docFile = DownloadStatusFormatter.getDocumentFile(info)
        when (info.status) {
            // 0: download in progress
            0 -> {
                if (info.isPausable()) {
                    menu.add(R.string.pause_download).setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            callback?.pauseDownload(info.id)
                            // Returning false leaves the click unconsumed, so the platform can
                            // still pass it on to its other menu handling. Every listener in this
                            // menu does the same.
                            return false
                        }
                    })
                }
                menu.add(R.string.cancel_download).setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        callback?.cancelDownload(info.id)
                        return false
                    }
                })
            }
            // 1: download completed
            1 -> {
                if (docFile != null) {
                    menu.add(R.string.open_file).setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            try {
                                startActivity(
                                        FileIntentFactory.createIntent(host,
                                                docFile.uri,
                                                info.fileName,
                                                info.mimeType))
                            } catch (e: ActivityNotFoundException) {
                                Toast.makeText(host, R.string.app_notfound, Toast.LENGTH_LONG).show()
                            }
                            return false
                        }
                    })
                }
            }
        }
        // flag 4 marks a download that can be resumed
        if (DownloadStatusFormatter.hasFlag(info, 4)) {
            menu.add(R.string.resume_download).setOnMenuItemClickListener(ResumeClickListener(host, info))
        }
        menu.add(R.string.open_url).setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                // This opens the download's source URL in BrowserActivity as a view intent, then
                // finishes the hosting activity, which closes the download list.
                val intent = activity!!.intentFor<BrowserActivity>(Intent.EXTRA_TEXT to info.url)
                intent.setAction(Intent.ACTION_VIEW)
                startActivity(intent)
                host.finish()
                return false
            }
        })
        // In-progress downloads cannot be cleared. For every other status, this entry removes only
        // the database record and leaves any file on disk.
        if (info.status != 0) {
            menu.add(R.string.clear_download).setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem): Boolean {
                    val deleted = database.delete(info.id)
                    // The row is removed only if the database reports a deletion and indexOf still
                    // finds the item in the adapter.
                    if (deleted) {
                        val position = adapter.indexOf(info)
                        if (position >=0) {
                            adapter.removeItem(position)
                        }
                    }
                    return false
                }
            })
        }
        if (info.status == 1 && docFile != null) {
            menu.add(R.string.delete_download).setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem): Boolean {
                    // The file is deleted first. If that fails, the database record and the row
                    // stay as they are.
                    if (docFile.delete()) {
                        database.delete(info.id)
                        val position = adapter.indexOf(info)
                        adapter.removeItem(position)
                    }
                    return false
                }
            })
        }
    }

    override fun onDownloadInfo(downloadInfo: DownloadInfo) {
        // updateItem merges each update into the adapter. The list variant below applies them one
        // at a time, in list order.
        adapter.updateItem(downloadInfo)
    }

    override fun onDownloadInfoList(list: List<DownloadInfo>) {
        for (info in list) {
            adapter.updateItem(info)
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A safe cast is used, so a host that does not implement DownloadListHost yields null
        // instead of a ClassCastException.
        callback = activity as? DownloadListHost
    }

    override fun onDetach() {
        super.onDetach()
        callback = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Holds the activity and item captured when the menu was built, and asks DownloadFiles to
     * resume that download by its id.
     */
    private class ResumeClickListener(private val activity: FragmentActivity, private val info: DownloadInfo): MenuItem.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem?): Boolean {
            DownloadFiles.resume(activity, info.id)
            return false
        }
    }
}
