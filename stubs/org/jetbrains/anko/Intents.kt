// Stand-in for Anko's intentFor (org.jetbrains.anko), which no registry here serves.
package org.jetbrains.anko

import android.content.Context
import android.content.Intent

/**
 * Anko puts each extra by its type, but here any value that is neither a String nor null throws
 * ClassCastException.
 */
inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, Any?>): Intent {
    val intent = Intent(this, T::class.java)
    // The app passes string extras only.
    for ((key, value) in params) intent.putExtra(key, value as String?)
    return intent
}
