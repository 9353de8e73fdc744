/*
 * Starts the activity the manifest names as launcher, loading it by class name through reflection.
 * It idles the main looper so that posted work runs, then walks the decor view tree depth first.
 * Each visible view is printed once, indented by its depth, with its id name, its text or WebView
 * URL, and otherwise its content description.
 */
package com.zenmevio.adblocker

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Not a test: the README's start command. It launches the manifest's launcher activity (with the
 * system property url as a VIEW intent, if given) and prints the visible views' ids and texts.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the run when the package declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val url = System.getProperty("url")
        // An absent or empty url property leaves the launch intent as the manifest defines it.
        if (!url.isNullOrEmpty()) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(url)
        val component: ComponentName = intent.component!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<android.app.Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        idle()
        println("Screen of ${component.className}:")
        print(activity.window.decorView, 0)
    }

    private fun print(view: View, depth: Int) {
        // An invisible view returns before its children are visited, so its whole subtree is left
        // out.
        if (view.visibility != View.VISIBLE) return
        // Only positive ids are looked up. runCatching turns an id that has no resource entry into
        // null instead of an exception.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        // A TextView's text is used if it is not empty, and otherwise a WebView's URL.
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() } ?: (view as? WebView)?.url
        // The description is printed only when no text or URL was found.
        val description = view.contentDescription?.takeIf { text == null }
        println("  ".repeat(depth) + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") +
                (text?.let { " \"$it\"" } ?: "") + (description?.let { " [$it]" } ?: ""))
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), depth + 1)
    }
}
