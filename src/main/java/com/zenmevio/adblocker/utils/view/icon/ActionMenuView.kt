/*
 * Fills a horizontal row with one button view per action, each button numbered by its position and
 * labeled for accessibility.
 */
package com.zenmevio.adblocker.utils.view.icon

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.zenmevio.adblocker.action.MenuAction
import com.zenmevio.adblocker.action.controller.ActionController
import com.zenmevio.adblocker.action.controller.IconManager

/** The toolbar: one ActionButton per action, in a row. */
class ActionMenuView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface Listener

    fun setActions(actions: List<MenuAction>, controller: ActionController, iconManager: IconManager, size: Int) {
        // Clears the old buttons so a repeated call replaces them rather than appending.
        removeAllViews()
        actions.forEachIndexed { slot, action ->
            val button = ActionButton(context, size, action, controller, iconManager, slot)
            button.refreshIcon()
            button.imageView.contentDescription = context.getString(action.label)
            // Only the button's image view joins the layout, so childCount equals the number of
            // actions.
            addView(button.imageView)
        }
    }
}
