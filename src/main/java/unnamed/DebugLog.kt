/*
 * Writes debug messages to Android's log under the tag DebugLog.
 */
package unnamed

import android.util.Log

object DebugLog {
    @JvmStatic
    fun log(message: String) {
        Log.d("DebugLog", message)
    }
}
