/*
 * Reserves space under every row for the theme's list divider and draws it there, spanning the
 * list's width inside its side padding.
 */
package com.zenmevio.adblocker.utils.view.recycler

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/** The theme's list divider under each row. */
class DividerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    /**
     * Read once; recycle frees the typed array after the drawable is taken, and a theme without a
     * divider leaves null.
     */
    private val divider = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider)).run {
        val drawable = getDrawable(0)
        recycle()
        drawable
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // This bottom offset is the space onDraw paints into; with no divider it is zero.
        outRect.set(0, 0, 0, divider?.intrinsicHeight ?: 0)
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            divider.setBounds(parent.paddingLeft, child.bottom, parent.width - parent.paddingRight,
                child.bottom + divider.intrinsicHeight)
            divider.draw(canvas)
        }
    }
}
