/*
 * Counts pages and remembers the list size at the last request, so each size triggers at most one
 * onLoadMore.
 */
package com.zenmevio.adblocker.utils.view.recycler

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/** Asks for the next page once the last row shows; a page that brought no rows ends the paging. */
abstract class PagingScrollListener(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {
    private var page = 0
    private var lastCount = 0

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val count = layoutManager.itemCount
        // E.g. 20 rows with row 19 visible asks for page 1; nothing more is asked until the count
        // passes 20, and an empty list never asks.
        if (count > lastCount && layoutManager.findLastVisibleItemPosition() >= count - 1) {
            lastCount = count
            onLoadMore(++page)
        }
    }

    abstract fun onLoadMore(page: Int)
}
