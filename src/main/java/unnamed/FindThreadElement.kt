/*
 * Keeps the first ThreadContextElement seen as an (accumulator, element) step: once the
 * accumulator is non-null it is returned unchanged, so later matches are ignored.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

public object FindThreadElement: (ThreadContextElement<Any?>?, CoroutineContext.Element) -> ThreadContextElement<Any?>? {
    public override fun invoke(threadContextElement: ThreadContextElement<Any?>?, element: CoroutineContext.Element): ThreadContextElement<Any?>? {
        if(threadContextElement != null) return threadContextElement;
        return (if(element is ThreadContextElement<*>) (element as ThreadContextElement<Any?>) else null);
    }
}
