// Stand-in for an obfuscated suspending runtime-permission library (c.a.a), which no registry
// here serves. a_2 asks Android for permissions through Activity.requestPermissions and waits for
// the answer that the activity hands back in onRequestPermissionsResult.
package c.a.a

import android.app.Activity
import android.content.pm.PackageManager
import kotlinx.coroutines.CompletableDeferred

class a_2(private val activity: Activity) {
    private val pending = HashMap<Int, Pair<List<String>, CompletableDeferred<c_2>>>()
    private var nextCode = 1

    /** Checks the permissions and asks for the missing ones, unless a rationale is due first. */
    suspend fun a(vararg permissions: String): c_2 {
        val missing = permissions.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        return when {
            missing.isEmpty() -> c_2.b_2
            missing.any { activity.shouldShowRequestPermissionRationale(it) } -> c_2.d_2 { request(missing) }
            else -> request(missing)
        }
    }

    private suspend fun request(permissions: List<String>): c_2 {
        val answer = CompletableDeferred<c_2>()
        val code = nextCode++
        pending[code] = permissions to answer
        activity.requestPermissions(permissions.toTypedArray(), code)
        return answer.await()
    }

    /**
     * The activity passes its onRequestPermissionsResult here. What counts is whether the asked
     * permissions are now granted: an interrupted request comes back with empty arrays.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val (asked, answer) = pending.remove(requestCode) ?: return
        val denied = asked.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        answer.complete(when {
            denied.isEmpty() -> c_2.b_2
            denied.any { activity.shouldShowRequestPermissionRationale(it) } -> c_2.a_2
            else -> c_2.c_3(denied)
        })
    }
}
