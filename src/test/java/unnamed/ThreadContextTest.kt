/*
 * Checks updateThreadContext and restoreThreadContext with ThreadLocals turned into context
 * elements: with two elements, with one, and with none. Each context also holds a CoroutineName,
 * which is not a ThreadContextElement and must be skipped.
 */
package unnamed

import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.asContextElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ThreadContextTest {
    private val first = ThreadLocal<String>()
    private val second = ThreadLocal<String>()

    @Test
    fun severalElementsAreSetOnTheThreadAndRestored() {
        first.set("old 1")
        second.set("old 2")
        // Two elements take the counted path, so the state is a ThreadState that restores them in
        // reverse order.
        val context = first.asContextElement("new 1") + CoroutineName("name") + second.asContextElement("new 2")

        val oldState = updateThreadContext(context, null)
        assertEquals("new 1", first.get())
        assertEquals("new 2", second.get())

        restoreThreadContext(context, oldState)
        assertEquals("old 1", first.get())
        assertEquals("old 2", second.get())
    }

    @Test
    fun oneElementIsSetOnTheThreadAndRestored() {
        first.set("old")
        // One element takes the single-element path, where the state is the ThreadLocal's old
        // value.
        val context = first.asContextElement("new") + CoroutineName("name")

        val oldState = updateThreadContext(context, null)
        assertEquals("new", first.get())

        restoreThreadContext(context, oldState)
        assertEquals("old", first.get())
    }

    @Test
    fun contextWithoutElementsLeavesTheThreadAlone() {
        val context = CoroutineName("name") + EmptyCoroutineContext

        val oldState = updateThreadContext(context, null)
        assertSame(NO_THREAD_ELEMENTS, oldState)
        restoreThreadContext(context, oldState)
    }
}
