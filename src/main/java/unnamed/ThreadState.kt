package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/**
 * The old thread values of the n ThreadContextElements of a context, kept in the order the
 * elements were updated so that restore can put them back in reverse.
 */
class ThreadState(val context: CoroutineContext, n: Int) {
    private val elements = arrayOfNulls<ThreadContextElement<Any?>>(n)
    private val values = arrayOfNulls<Any?>(n)
    private var count = 0

    fun append(element: ThreadContextElement<Any?>, oldValue: Any?) {
        // At most n appends fit, so n must be the number of elements counted in the context.
        elements[count] = element
        values[count++] = oldValue
    }

    fun restore(context: CoroutineContext) {
        // Reverse order restores the values last in, first out.
        for (i in count - 1 downTo 0) {
            elements[i]!!.restoreThreadContext(context, values[i])
        }
    }
}
