/*
 * Logs a Throwable at error level, with its stack trace.
 */
package unnamed

import android.util.Log

object ErrorLogger {
    @JvmStatic
    fun log(error: Throwable) {
        Log.e("ErrorLogger", error.toString(), error)
    }
}
