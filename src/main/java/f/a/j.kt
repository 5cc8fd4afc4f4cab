/*
 * Keeps a queue of h tasks in f_3, and d() removes and runs one task from it per call.
 */
package f.a

internal abstract class j : d_2() {
    @JvmField
    var d = 0L
    @JvmField
    var e = false
    @JvmField
    var f_3: f.a.t.a<h<*>>? = null

    // Takes the first queued task, if any, and runs it
    fun d(): Boolean {
        val queue = f_3 ?: return false
        val head = queue.b
        val tail = queue.c
        var element: Any? = null
        // Equal head and tail mean the queue is empty, and d() then returns false.
        if (head != tail) {
            val elements = queue.a
            element = elements[head]
            elements[head] = null
            // Wrapping the index with a mask is correct only when the backing array length is a
            // power of two.
            queue.b = (head + 1) and (elements.size - 1)
        }
        val task = element as h<*>?
        if (task != null) {
            task.run()
            return true
        }
        return false
    }

    fun c(upper: Boolean): Long = if (upper) 4294967296L else 1L
}
