/*
 * Lists every recorded visit from HistoryProvider in a ListView built in code. A tap passes the
 * row's URL to open. That either returns the URL as the activity result or opens it in
 * BrowserActivity, and then finishes the host activity. handleBack lets the host scroll the list
 * to the top before leaving.
 */
package com.zenmevio.adblocker.history

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.zenmevio.adblocker.BrowserActivity

/** The visited pages, newest first; a tap opens the page, or in pick mode returns its URL. */
class HistoryFragment : Fragment() {
    private var listView: ListView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Read once when the view is made; visits recorded later show only after the view is
        // recreated.
        val items = HistoryProvider.getInstance(context).visits()
        val list = ListView(context)
        list.id = android.R.id.list
        list.adapter = object : ArrayAdapter<HistoryItem>(context, android.R.layout.simple_list_item_2, android.R.id.text1, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val item = getItem(position)!!
                // The title line falls back to the URL when no title was stored, and the URL
                // always shows beneath it.
                view.findViewById<TextView>(android.R.id.text1).text = item.title ?: item.url
                view.findViewById<TextView>(android.R.id.text2).text = item.url
                return view
            }
        }
        // A row whose url is null ignores the tap.
        list.setOnItemClickListener { _, _, position, _ -> open(items[position].url ?: return@setOnItemClickListener) }
        listView = list
        return list
    }

    override fun onDestroyView() {
        // Cleared so that handleBack returns false while no view exists.
        listView = null
        super.onDestroyView()
    }

    private fun open(url: String) {
        val activity = activity ?: return
        if (arguments?.getBoolean(ARG_PICK_MODE) == true) {
            activity.setResult(Activity.RESULT_OK, Intent().setData(Uri.parse(url)))
        } else {
            startActivity(Intent(activity, BrowserActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(url)))
        }
        // Both branches finish the host, so picking or opening a page always closes the history
        // screen.
        activity.finish()
    }

    /** A list scrolled down goes back to its top first; true when back was used so. */
    fun handleBack(): Boolean {
        val list = listView ?: return false
        if (list.firstVisiblePosition == 0) return false
        list.setSelection(0)
        return true
    }

    companion object {
        private const val ARG_PICK_MODE = "pick_mode"

        @JvmStatic
        fun newInstance(pickMode: Boolean) = HistoryFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_PICK_MODE, pickMode) }
        }
    }
}
