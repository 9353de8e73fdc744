/*
 * BrowserActivity implements this. It is passed to the toolbar, and recognised gestures call
 * dispatch.
 */
package com.zenmevio.adblocker.action.controller

import com.zenmevio.adblocker.action.MenuAction

interface ActionController {
    fun dispatch(action: MenuAction)
}
