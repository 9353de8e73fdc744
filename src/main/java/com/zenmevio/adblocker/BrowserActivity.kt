/*
 * Hosts the browser screen and is the controller that page clients, toolbar buttons and gestures
 * all reach. onCreate builds the tab manager, restores saved tabs with their cookies, and wires
 * the toolbar, the keyboard listener and multi-finger gestures. It then opens the launching
 * intent's URL, or a blank tab. Toolbar buttons and recognised gestures both end in dispatch,
 * which acts on the current tab's web view or starts another screen. Tabs opened in window mode
 * are tracked by identity, so back from their first page closes them and moves the task behind
 * others. Lifecycle calls are passed on to every tab.
 */
package com.zenmevio.adblocker

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.MotionEvent
import android.view.View
import c.a.a.a_2
import com.zenmevio.adblocker.action.MenuAction
import com.zenmevio.adblocker.action.controller.ActionController
import com.zenmevio.adblocker.action.controller.IconManager
import com.zenmevio.adblocker.browser.BrowserController
import com.zenmevio.adblocker.browser.BrowserWebClient
import com.zenmevio.adblocker.browser.DownloadStartListener
import com.zenmevio.adblocker.browser.LinkContextMenuListener
import com.zenmevio.adblocker.browser.SessionStore
import com.zenmevio.adblocker.browser.WebViewReloadRunnable
import com.zenmevio.adblocker.browser.requestPermissions
import com.zenmevio.adblocker.download.ui.DownloadListActivity
import com.zenmevio.adblocker.gesture.multiFinger.detector.GestureRecord
import com.zenmevio.adblocker.gesture.multiFinger.detector.MultiFingerGestureDetector
import com.zenmevio.adblocker.gesture.multiFinger.model.GestureSignature
import com.zenmevio.adblocker.help.HelpActivity
import com.zenmevio.adblocker.history.BrowserHistoryActivity
import com.zenmevio.adblocker.readitlater.ReadItLaterActivity
import com.zenmevio.adblocker.readitlater.ReadItLaterFragment
import com.zenmevio.adblocker.settings.activity.MainSettingsActivity
import com.zenmevio.adblocker.tabs.TabManager
import com.zenmevio.adblocker.tabs.TabManagerFactory
import com.zenmevio.adblocker.tabs.TabView
import com.zenmevio.adblocker.utils.ClipboardUtils
import com.zenmevio.adblocker.utils.CoroutineUtils
import com.zenmevio.adblocker.utils.activity.BaseActivity
import com.zenmevio.adblocker.utils.view.icon.ActionMenuView
import com.zenmevio.adblocker.webkit.BrowserWebView
import com.zenmevio.adblocker.webkit.WebViewStates

/** The browser screen: the tab strip, the current tab's page and the toolbar. */
class BrowserActivity : BaseActivity(), BrowserController, ActionController {
    /**
     * Lets BrowserController users, such as the page clients, reach this activity as its concrete
     * type.
     */
    override val activity: BrowserActivity get() = this
    override lateinit var tabManager: TabManager
    /**
     * Created on first access, not together with the activity.
     */
    override val sessionStore by lazy { SessionStore(this) }
    /**
     * Receives the results forwarded from onRequestPermissionsResult below. The startup request
     * and the page clients' location and WebRTC prompts all use this one instance.
     */
    val permissionRequester = a_2(this)
    /** Tabs opened for another app: back from their first page closes them. */
    private val windowModeTabs = HashSet<Long>()
    private lateinit var gestureDetector: MultiFingerGestureDetector

    /**
     * onGestureComplete checks these in declaration order, so the first signature a gesture
     * matches decides the action.
     */
    private val gestures = mapOf(
        GestureSignature(2, listOf(3)) to MenuAction.BACK,
        GestureSignature(2, listOf(4)) to MenuAction.FORWARD,
        GestureSignature(2, listOf(2)) to MenuAction.RELOAD
    )

    override fun getThemeResId() = R.style.BrowserThemeLight_NoActionBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)
        // Must exist before anything below, since the listener, the restore and handleIntent all
        // use it.
        tabManager = TabManagerFactory.create(this)
        // Set before restoreTabs, so it is already in place for any web view the restore creates.
        // A tab with no URL passes an empty string, which restoreCookies ignores.
        tabManager.setWebViewCreatedListener { tab -> sessionStore.restoreCookies(tab.identityId, tab.url ?: "") }
        tabManager.restoreTabs()

        // 48 dp in pixels, shared by the toolbar buttons and their icons.
        val size = ClipboardUtils.dpToPx(this, 48)
        findViewById<ActionMenuView>(R.id.toolbar).setActions(MenuAction.values().toList(), this, IconManager(this, size), size)
        // While the soft keyboard is shown, the tab strip and the toolbar are hidden.
        findViewById<RootLayout>(R.id.root).setOnImeShownListener { shown ->
            val visibility = if (shown) View.GONE else View.VISIBLE
            findViewById<View>(R.id.tabScroll).visibility = visibility
            findViewById<View>(R.id.toolbarScroll).visibility = visibility
        }
        gestureDetector = MultiFingerGestureDetector(this, object : MultiFingerGestureDetector.GestureListener {
            override fun onGestureComplete(gesture: GestureRecord): Boolean {
                // A gesture matching no signature returns false, which leaves the touch to the
                // normal dispatch in dispatchTouchEvent.
                val action = gestures.entries.firstOrNull { gesture.matches(it.key) }?.value ?: return false
                dispatch(action)
                return true
            }

            override fun onGestureMove(gesture: GestureRecord) = Unit

            override fun onGestureCancel() = Unit
        })

        // A blank tab opens only when the intent carried no URL and no tab was restored.
        if (!handleIntent(intent) && tabManager.isEmpty) newTab(null)
        // Asked through permissionRequester in a coroutine, once the first tab is in place.
        CoroutineUtils.launch { requestPermissions(this@BrowserActivity, permissionRequester) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that later reads of intent see the newest one, not the one that started the
        // activity.
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * A VIEW intent's URL (or EXTRA_TEXT) opens in the current tab, or a new one when asked; a
     * window-mode URL gets a tab of its own, closed by back from its first page.
     */
    private fun handleIntent(intent: Intent?): Boolean {
        // Only VIEW intents are handled here. The data URI wins over shared text.
        if (intent?.action != Intent.ACTION_VIEW) return false
        val url = intent.dataString ?: intent.getStringExtra(Intent.EXTRA_TEXT) ?: return false
        // Clearing the action marks the intent as used, so handling the same intent object again
        // stops at the first check and returns false.
        intent.action = null
        // window_mode takes precedence over shouldOpenInNewTab. With no tabs at all, the URL gets
        // a new tab instead of going to openUrl.
        if (intent.getBooleanExtra("window_mode", false)) windowModeTabs += newTab(url).identityId
        else if (intent.getBooleanExtra("shouldOpenInNewTab", false) || tabManager.isEmpty) newTab(url)
        else tabManager.openUrl(url)
        return true
    }

    fun newTab(url: String?): TabView {
        // Every new tab starts from an empty saved state.
        val webView = createWebView(WebViewStates.fromBundle(Bundle()))
        val tab = tabManager.createTab(webView)
        // The tab is added before the URL loads, so page events from that first load can find it
        // by identity through tabOf.
        tabManager.addTab(tab)
        if (url != null) webView.loadUrl(url)
        return tab
    }

    /** A web view with the browser's clients; a saved state, if any, is restored by the caller. */
    fun createWebView(states: WebViewStates): BrowserWebView {
        val webView = BrowserWebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Without this, WebView would not call the chrome client's createWindow when a page opens
        // a new window.
        webView.settings.setSupportMultipleWindows(true)
        // Each web view gets its own client. Its ChromeClient is an inner instance that shares
        // this client's history and tab lookup.
        val client = BrowserWebClient(this)
        webView.webViewClient = client
        webView.webChromeClient = client.ChromeClient()
        webView.setDownloadListener(DownloadStartListener(this, webView))
        webView.setOnCreateContextMenuListener(LinkContextMenuListener(this))
        return webView
    }

    fun showFragment(fragment: DialogFragment, tag: String) {
        fragment.show(supportFragmentManager, tag)
    }

    override fun string(resId: Int): String = getString(resId)

    override fun dispatch(action: MenuAction) {
        val webView = tabManager.currentTab?.webView
        when (action) {
            // Back and forward do nothing when the page has no history in that direction.
            MenuAction.BACK -> if (webView?.canGoBack() == true) webView.goBack()
            MenuAction.FORWARD -> if (webView?.canGoForward() == true) webView.goForward()
            // Runs later through the web view's message queue, not inside this call.
            MenuAction.RELOAD -> webView?.post(WebViewReloadRunnable(webView))
            MenuAction.NEW_TAB -> newTab(null)
            MenuAction.CLOSE_TAB -> tabManager.closeTab(tabManager.currentIndex)
            // Nothing is saved when there is no current tab.
            MenuAction.SAVE_FOR_LATER -> webView?.let { ReadItLaterFragment.save(this, it) }
            MenuAction.DOWNLOADS -> startActivity(Intent(this, DownloadListActivity::class.java))
            MenuAction.HISTORY -> startActivity(Intent(this, BrowserHistoryActivity::class.java))
            MenuAction.READ_IT_LATER -> startActivity(Intent(this, ReadItLaterActivity::class.java))
            MenuAction.SETTINGS -> startActivity(Intent(this, MainSettingsActivity::class.java))
            MenuAction.HELP -> startActivity(Intent(this, HelpActivity::class.java))
        }
    }

    /**
     * The gesture detector sees every touch first. Once it consumes a touch, the views underneath
     * do not get it.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean =
        gestureDetector.onTouchEvent(event) || super.dispatchTouchEvent(event)

    override fun onBackPressed() {
        val tab = tabManager.currentTab
        // Page history is used first. Only a tracked window-mode tab is then closed, and remove
        // both checks for it and drops its id in one step.
        when {
            tab == null -> super.onBackPressed()
            tab.webView.canGoBack() -> tab.webView.goBack()
            windowModeTabs.remove(tab.identityId) -> {
                tabManager.removeTab(tab)
                // The task goes behind others instead of the activity finishing.
                moveTaskToBack(true)
            }
            else -> super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passed on so that requests made through permissionRequester get their answers.
        permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        tabManager.resumeTabs()
    }

    override fun onPause() {
        // Tabs are paused before the activity itself, and released before it is destroyed.
        tabManager.pauseTabs()
        super.onPause()
    }

    override fun onDestroy() {
        tabManager.releaseTabs()
        super.onDestroy()
    }
}
