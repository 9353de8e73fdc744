// Stand-in for the Fabric kit host (io.fabric.sdk.android), which is not rebuilt here: it records
// which kits were started and logs them.
package io.fabric.sdk.android

import android.content.Context
import android.util.Log

interface Kit

object Fabric {
    val kits = mutableListOf<Kit>()

    @JvmStatic
    fun with(context: Context, vararg kits: Kit) {
        this.kits += kits
        Log.i("Fabric", "started ${kits.joinToString { it.javaClass.simpleName }} for ${context.packageName}")
    }
}
