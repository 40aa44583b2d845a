package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/**
 * Returned when the context holds no ThreadContextElement, so restoring returns at once.
 */
public val THREAD_ELEMENTS_MARKER: Symbol = Symbol("NO_THREAD_ELEMENTS");

fun updateThreadContext(context: CoroutineContext, oldState: Any?): Unit {
    if(oldState === THREAD_ELEMENTS_MARKER) return;
    if(oldState is ThreadState) {
        return oldState.restore(context);
    } else {
        val element = context.fold(null as ThreadContextElement<Any?>?, FindThreadElement) as ThreadContextElement<Any?>;
        return element.restoreThreadContext(context, oldState);
    }
}

fun findThreadContextCount(context: CoroutineContext): Any {
    return context.fold<Any?>(0, CountThreadElements)!!;
}

fun findThreadContextElement(context: CoroutineContext, oldState: Any?): Any? {
    // A null oldState means count first. Zero means none, an Int means several, and anything else
    // is the single element.
    val oldState2 = (oldState ?: findThreadContextCount(context));
    if(oldState2 == 0) return THREAD_ELEMENTS_MARKER;
    if(oldState2 is Int) return context.fold(ThreadState(context, oldState2 as Int), RestoreThreadElements);
    else {
        return (oldState2 as ThreadContextElement<Any?>).updateThreadContext(context);
    }
}
