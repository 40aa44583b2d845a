/*
 * Counts ThreadContextElement entries as an (accumulator, element) step: starting from 0, one
 * match yields that element itself and two matches yield 2.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

public object CountThreadElements: (Any?, CoroutineContext.Element) -> Any? {
    public override fun invoke(count: Any?, element: CoroutineContext.Element): Any? {
        if(element !is ThreadContextElement<*>) return count;
        val result = (count as? Int ?: 1);
        if(result != 0) return result + 1; else return element;
    }
}
