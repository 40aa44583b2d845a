/*
 * Sets a coroutine context's ThreadContextElements on the current thread and later puts the old
 * values back. updateThreadContext returns a state that restoreThreadContext must get along with
 * the same context. The state is NO_THREAD_ELEMENTS when there are none, the single element's old
 * value when there is one, or a ThreadState holding each element's old value when there are
 * several.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

public val NO_THREAD_ELEMENTS: Symbol = Symbol("NO_THREAD_ELEMENTS");

fun restoreThreadContext(context: CoroutineContext, oldState: Any?): Unit {
    if(oldState === NO_THREAD_ELEMENTS) return;
    if(oldState is ThreadState) {
        return oldState.restore(context);
    } else {
        val element = context.fold(null as ThreadContextElement<Any?>?, FindThreadElement) as ThreadContextElement<Any?>;
        return element.restoreThreadContext(context, oldState);
    }
}

fun threadContextElements(context: CoroutineContext): Any {
    return context.fold<Any?>(0, CountThreadElements)!!;
}

fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? {
    // A null countOrElement means count first. Zero means none, an Int means several, and
    // anything else is the single element.
    val counted = (countOrElement ?: threadContextElements(context));
    if(counted == 0) return NO_THREAD_ELEMENTS;
    if(counted is Int) return context.fold(ThreadState(context, counted), UpdateThreadElements);
    else {
        return (counted as ThreadContextElement<Any?>).updateThreadContext(context);
    }
}
