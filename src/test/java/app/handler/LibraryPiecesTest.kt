/*
 * Checks small helper pieces under Robolectric only through what can be observed from outside:
 * HandlerFactory's handlers, the a and b extensions on collections, a queue drained through d, the
 * swipe setup call and a main-thread handler. The tests drive each piece directly. They assert on
 * returned arrays, on the order in which tasks run, on private fields read by reflection, or on
 * the exception thrown for a bad message.
 */
package app.handler

import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import c.b.a.a.z.e_2
import com.google.android.material.behavior.SwipeDismissBehavior
import e.i.b.a
import e.i.b.b
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {

    @Test
    fun handlerFactoryMakesAsyncOrPlainHandlersOnTheLooperAsked() {
        // The thread must be started before its looper exists for the handler.
        val thread = HandlerThread("worker").apply { start() }
        for (async in listOf(true, false)) {
            val handler = HandlerFactory.createHandler(thread.looper, async)
            assertSame(thread.looper, handler.looper)
            val message = Message.obtain(handler) {}
            // A due time of Long.MAX_VALUE keeps the message queued and never run, so its async
            // flag can be read. The queue is cleared afterwards, before the next round.
            handler.sendMessageAtTime(message, Long.MAX_VALUE)
            assertEquals(async, message.isAsynchronous)
            handler.removeCallbacksAndMessages(null)
        }
        thread.quit()
    }

    /** A collection whose size says [claimed] while it holds [items]. */
    private fun lying(claimed: Int, vararg items: Any?) = object : AbstractCollection<Any?>() {
        override val size = claimed
        override fun iterator() = items.iterator()
    }

    @Test
    fun collectionToArrayGrowsShrinksAndMarksTheEnd() {
        // A collection that claims size 1 but yields three items must still give all three. One
        // that claims 3 but yields two must give an array of length 2.
        assertArrayEquals(arrayOf(1, 2, 3), lying(1, 1, 2, 3).a())
        assertArrayEquals(arrayOf(1, 2), lying(3, 1, 2).a())
        assertSame(a, emptyList<Any>().a())
        val given = arrayOf<Any?>("x", "x", "x", "x")
        // When the given array is larger than the list, that same array is filled and returned. A
        // null marks the end, and the slots after it keep their "x".
        assertSame(given, listOf(1, 2).b(given))
        assertArrayEquals(arrayOf(1, 2, null, "x"), given)
        // A one-slot array that is too small for what the iteration yields gets replaced by a
        // larger one.
        assertArrayEquals(arrayOf(1, 2, 3), lying(1, 1, 2, 3).b(arrayOfNulls(1)))
        val empty = arrayOf<Any?>("x")
        assertSame(empty, emptyList<Any>().b(empty))
        assertArrayEquals(arrayOf(null), empty)
    }

    @Test
    fun queueRunsAndRemovesTheFirstTask() {
        val runs = mutableListOf<Int>()
        val dispatcher = object : f.a.j() {}
        assertFalse(dispatcher.d())
        val queue = f.a.t.a<f.a.h<*>>()
        dispatcher.f_3 = queue
        for (n in 1..2) {
            // The queue is filled through its fields directly: the task goes into slot c, and then
            // c moves on.
            queue.a[queue.c] = object : f.a.h<Int>() { override fun run() { runs.add(n) } }
            queue.c++
        }
        // Each call to d runs one task and reports true. Once the queue is empty it reports false.
        assertTrue(dispatcher.d())
        assertEquals(listOf(1), runs)
        assertEquals(1, queue.b)
        assertTrue(dispatcher.d())
        assertFalse(dispatcher.d())
        assertEquals(listOf(1, 2), runs)
    }

    @Test
    fun swipeSetupSetsAlphasAndDirection() {
        val behavior = SwipeDismissBehavior<android.view.View>()
        c.b.a.a.z.a(behavior)
        // The swipe settings are read from the behaviour's private fields through reflection.
        fun field(name: String) = SwipeDismissBehavior::class.java.getDeclaredField(name).apply { isAccessible = true }.get(behavior)
        assertEquals(listOf(0.1f, 0.6f, 0), listOf("alphaStartSwipeDistance", "alphaEndSwipeDistance", "swipeDirection").map(::field))
    }

    @Test
    fun mainHandlerTakesRecordsAndRefusesNull() {
        val handler = e_2().c
        assertSame(Looper.getMainLooper(), handler.looper)
        handler.dispatchMessage(Message.obtain(handler, 0, e_2.b_2()))
        // A message without an object fails with NullPointerException, and a String object fails
        // with ClassCastException, so the handler accepts only e_2.b_2 records.
        assertThrows(NullPointerException::class.java) { handler.dispatchMessage(Message.obtain(handler, 0)) }
        assertThrows(ClassCastException::class.java) { handler.dispatchMessage(Message.obtain(handler, 0, "other")) }
    }
}
