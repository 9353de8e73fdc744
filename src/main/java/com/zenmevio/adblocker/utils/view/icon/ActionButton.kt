/*
 * Shows one MenuAction as an icon in an ImageView and dispatches that action to the
 * ActionController when the icon is clicked. No icon appears until refreshIcon is called.
 * Placement and clip path stay at their defaults until setBounds is called.
 */
package com.zenmevio.adblocker.utils.view.icon

import android.content.Context
import android.graphics.Path
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.zenmevio.adblocker.action.MenuAction
import com.zenmevio.adblocker.action.controller.ActionController
import com.zenmevio.adblocker.action.controller.IconManager

/**
 * Clickable icon for a single menu action. Holds the placement and clip path
 * assigned to it and forwards clicks to the [ActionController].
 */
class ActionButton(
    context: Context,
    size: Int,
    private val action: MenuAction,
    private val actionController: ActionController,
    private val iconManager: IconManager,
    val slot: Int,
    listener: ActionMenuView.Listener? = null,
) : View.OnClickListener {
    val imageView: ImageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        layoutParams = ViewGroup.LayoutParams(size, size)
        // The button is its own click listener, so every click on the image goes to onClick.
        setOnClickListener(this@ActionButton)
    }

    var x: Float = 0f; private set
    var y: Float = 0f; private set
    var position: Int = 0; private set
    var total: Int = 0; private set

    /**
     * setSelected writes both this flag and imageView.isSelected, so the two stay in step.
     */
    private var isSelected: Boolean = false
    var clipPath: Path? = null; private set
    var listener: ActionMenuView.Listener? = listener; private set

    fun isSelected(): Boolean = isSelected
    fun hasListener(): Boolean = listener != null

    fun setSelected(value: Boolean) {
        isSelected = value
        imageView.isSelected = value
    }

    fun refreshIcon() {
        // Asks the IconManager for the drawable on every call.
        imageView.setImageDrawable(iconManager.getIcon(action))
    }

    /**
     * Sets all five values together; clipPath stays null until the first call.
     */
    fun setBounds(x: Float, y: Float, position: Int, total: Int, clipPath: Path) {
        this.x = x
        this.y = y
        this.position = position
        this.total = total
        this.clipPath = clipPath
    }

    override fun onClick(v: View) {
        // Dispatches whether or not the button is selected.
        actionController.dispatch(action)
    }
}
