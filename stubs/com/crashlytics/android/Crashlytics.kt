// Stand-in for the Crashlytics crash-reporting service (com.crashlytics.android), which is not
// rebuilt here: it keeps reports on this device, in the log.
package com.crashlytics.android

import android.util.Log
import com.crashlytics.android.core.CrashlyticsCore
import io.fabric.sdk.android.Kit

class Crashlytics private constructor(val core: CrashlyticsCore) : Kit {
    class Builder {
        private var core = CrashlyticsCore.Builder().build()
        fun core(core: CrashlyticsCore) = apply { this.core = core }
        fun build() = Crashlytics(core)
    }

    companion object {
        @JvmStatic
        fun logException(throwable: Throwable) {
            Log.e("Crashlytics", "non-fatal exception", throwable)
        }
    }
}
