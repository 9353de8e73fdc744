/*
 * Draws each action's toolbar icon once: the button background on a square of the given pixel
 * size, with the label centred on it. getOrPut caches the result, so later calls return the same
 * drawable.
 */
package com.zenmevio.adblocker.action.controller

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.zenmevio.adblocker.R
import com.zenmevio.adblocker.action.MenuAction

/** Placeholder icons: the plain button shape with the action's word on it, made once each. */
class IconManager(private val context: Context, private val size: Int) {
    private val icons = HashMap<MenuAction, Drawable>()

    fun getIcon(action: MenuAction): Drawable = icons.getOrPut(action) {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Without bounds, the drawable has no area to draw into.
        context.getDrawable(R.drawable.action_button_background)!!.apply { setBounds(0, 0, size, size) }.draw(canvas)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = context.getColor(R.color.action_button_text)
            textAlign = Paint.Align.CENTER
            // The text is a fifth of the side, e.g. 28.8 px on a 144 px icon.
            textSize = size / 5f
        }
        // The baseline sits a third of the text size below the centre: on 144 px that is 72 + 9.6
        // = 81.6.
        canvas.drawText(context.getString(action.label), size / 2f, size / 2f + paint.textSize / 3, paint)
        BitmapDrawable(context.resources, bitmap)
    }
}
