/*
 * Calls updateThreadContext with the state's context for each ThreadContextElement and passes the
 * element and returned value to state.append, skipping other elements.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

public object UpdateThreadElements: (ThreadState, CoroutineContext.Element) -> ThreadState {
    public override fun invoke(state: ThreadState, element: CoroutineContext.Element): ThreadState {
        if(element is ThreadContextElement<*>) state.append(element as ThreadContextElement<Any?>, element.updateThreadContext(state.context));
        return state;
    }
}
