// Stand-in for the Fabric kit host (io.fabric.sdk.android), which is not rebuilt here: it logs
// which kits were started.
package io.fabric.sdk.android

import android.content.Context
import android.util.Log

interface Kit

object Fabric {
    @JvmStatic
    fun with(context: Context, vararg kits: Kit) {
        Log.i("Fabric", "started ${kits.joinToString { it.javaClass.simpleName }} for ${context.packageName}")
    }
}
