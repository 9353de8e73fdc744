/*
 * Lists every browser action with the string resource of its label. The activity passes values()
 * to the toolbar, so declaration order is the order handed over. dispatch handles each constant.
 */
package com.zenmevio.adblocker.action

import com.zenmevio.adblocker.R

/** The browser's actions, each with the word its toolbar button shows. */
enum class MenuAction(val label: Int) {
    BACK(R.string.action_back),
    FORWARD(R.string.action_forward),
    RELOAD(R.string.action_reload),
    NEW_TAB(R.string.action_new_tab),
    CLOSE_TAB(R.string.action_close_tab),
    SAVE_FOR_LATER(R.string.action_save_for_later),
    DOWNLOADS(R.string.action_downloads),
    HISTORY(R.string.action_history),
    READ_IT_LATER(R.string.action_read_it_later),
    SETTINGS(R.string.action_settings),
    HELP(R.string.action_help)
}
