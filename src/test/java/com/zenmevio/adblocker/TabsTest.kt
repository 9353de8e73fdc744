/*
 * Exercises the tab strip in BrowserActivity. This covers the long-press menu, restoring tabs
 * after the activity is destroyed and started again, evicting tabs at the tab limit, FaviconCache,
 * and the LRU Store. load makes a URL a real history entry, so a rebuilt tab can restore it.
 * tabMenu picks an item by number from the popup that a long press opens on a strip view.
 */
package com.zenmevio.adblocker

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zenmevio.adblocker.action.MenuAction
import com.zenmevio.adblocker.cache.FaviconCache
import com.zenmevio.adblocker.settings.prefs.AppData
import com.zenmevio.adblocker.utils.cache.Store
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

/** The tab strip, its menu, and tabs kept across restarts. */
class TabsTest : AppTest() {
    private fun start(): ActivityController<BrowserActivity> = Robolectric.buildActivity(BrowserActivity::class.java).setup()

    private fun BrowserActivity.load(url: String) {
        val webView = tabManager.currentTab.webView
        // Page callbacks and the history entry are both needed: the title comes from the finished
        // load, and the back-forward list from the pushed entry.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        webView.loadUrl(url)
        shadowOf(webView).pushEntryToHistory(url)
        idle()
    }

    /** Long-presses the tab's strip view and picks the menu item (1 close, 2 pin, 3 lock, 4 close unpinned). */
    private fun BrowserActivity.tabMenu(index: Int, item: Int) {
        findViewById<LinearLayout>(R.id.tabStrip).getChildAt(index).performLongClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }

    private fun BrowserActivity.title(index: Int) = findViewById<LinearLayout>(R.id.tabStrip).getChildAt(index).findViewById<TextView>(R.id.textView)

    private fun BrowserActivity.titles() = (0 until tabManager.tabCount).map { title(it).text.toString() }

    @Test
    fun tabsPinsAndCurrentTabComeBackAfterARestart() {
        val first = start()
        first.get().load("https://a.example/")
        first.get().newTab(null)
        first.get().load("https://b.example/")
        first.get().tabMenu(0, 2)
        first.get().newTab(null)
        // Destroying the first activity saves its tabs, which the next start() restores.
        first.pause().stop().destroy()

        val restarted = start()
        val browser = restarted.get()
        // Each title shows its tab's URL. The last tab is empty and stays current after the
        // restart.
        assertEquals(listOf("https://a.example/", "https://b.example/", ""), browser.titles())
        assertEquals(2, browser.tabManager.currentIndex)
        assertTrue(browser.tabManager.isTabPinned(0))
        // The left compound drawable is the tab icon. Turning showTabIcons off removes it on the
        // next resume.
        assertNotNull(browser.title(1).compoundDrawables[0])
        AppData.showTabIcons.set(false)
        restarted.pause().resume()
        assertNull(browser.title(1).compoundDrawables[0])
        // getTabView rebuilds the tab's web view, and its back-forward list brings back the loaded
        // URL.
        val rebuilt = browser.tabManager.getTabView(0).webView
        assertEquals("https://a.example/", rebuilt.copyBackForwardList().currentItem?.url)
    }

    @Test
    fun evictionCloseUnpinnedAndLockedTabsFollowTheRules() {
        val browser = start().get()
        val firstId = browser.tabManager.currentTab.identityId
        browser.load("https://a.example/")
        // This fills the strip up to tabLimit. Making tab 0 current means the next new tab evicts
        // tab 1.
        repeat(browser.tabManager.tabLimit - 1) { browser.newTab("https://t$it.example/") }
        val secondId = browser.tabManager.getTabState(1).identityId
        browser.findViewById<LinearLayout>(R.id.tabStrip).getChildAt(0).performClick()
        browser.newTab(null)
        assertNotNull(browser.tabManager.findTab(firstId))
        assertNull(browser.tabManager.findTab(secondId))
        // The evicted tab is gone from findTab, but its state file remains under tabs, named by
        // its identity id, and getTabView(1) rebuilds it with the same identity.
        assertTrue(File(browser.getDir("tabs", 0), secondId.toString()).exists())
        assertEquals(secondId, browser.tabManager.getTabView(1).identityId)

        // Tab 1 is pinned and tab 2 locked, then CLOSE_TAB runs on tab 2, leaving five tabs.
        browser.tabMenu(1, 2)
        browser.tabMenu(2, 3)
        browser.tabManager.currentIndex = 2
        browser.dispatch(MenuAction.CLOSE_TAB)
        assertEquals(5, browser.tabManager.tabCount)
        // Close unpinned leaves one tab, the pinned one, now at index 0, and the strip keeps one
        // view.
        browser.tabMenu(0, 4)
        assertEquals(1, browser.tabManager.tabCount)
        assertTrue(browser.tabManager.isTabPinned(0))
        assertEquals(1, browser.findViewById<LinearLayout>(R.id.tabStrip).childCount)
    }

    @Test
    fun faviconCacheServesMemoryThenDiskThroughItsIndex() {
        val app = RuntimeEnvironment.getApplication()
        val icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        icon.setPixel(1, 1, Color.RED)
        FaviconCache.getInstance(app).store("https://a.example/page?x=1", icon)
        // A store with a query and a load with a fragment hit the same entry, as does the bare
        // page URL later.
        assertNotNull(FaviconCache.getInstance(app).load("https://a.example/page#top"))

        // Clearing the singleton through reflection makes the next getInstance start empty in
        // memory, so the load must come from disk.
        FaviconCache::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val reopened = FaviconCache.getInstance(app)
        assertEquals(4, reopened.load("https://a.example/page")!!.width)
        assertNull(reopened.load("https://b.example/"))
    }

    @Test
    fun storeDropsLeastRecentlyUsedEntriesPastItsSizeAndTellsItsListener() {
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "store")
        val removed = mutableListOf<String>()
        val store = Store.open(dir, 1, 1, 10)
        store.setListener { removed += it }
        fun put(key: String, bytes: ByteArray) = store.edit(key).apply { newOutputStream(0).use { it.write(bytes) } }.commit()
        // Three 4-byte entries exceed the size the store was opened with. Reading a makes b the
        // least recently used, so putting c removes b and reports it to the listener.
        put("a", ByteArray(4) { 1 })
        put("b", ByteArray(4) { 2 })
        store.get("a")!!.getInputStream(0).close()
        put("c", ByteArray(4) { 3 })
        assertEquals(listOf("b"), removed)
        store.close()

        val reopened = Store.open(dir, 1, 1, 10)
        assertNull(reopened.get("b"))
        assertArrayEquals(ByteArray(4) { 3 }, reopened.get("c")!!.getInputStream(0).readBytes())
        // Opening with a different first argument finds none of the existing entries.
        assertNull(Store.open(dir, 2, 1, 10).get("a"))
    }
}
