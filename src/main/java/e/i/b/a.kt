/*
 * Converts a Collection into an Object array. a() builds a new array, or returns the shared empty
 * array a for an empty collection, while b() fills the caller's array when it is large enough.
 * Neither function trusts size alone: both walk the iterator, growing the array when more elements
 * arrive than size reported and trimming it when fewer arrive.
 */
@file:JvmName("a")

package e.i.b

/**
 * Zero-length result shared by every call to a() on an empty collection, so that case allocates
 * nothing.
 */
@JvmField
val a = arrayOfNulls<Any?>(0)

fun <T> Collection<T>.a(): Array<Any?> {

    val size = size
    if (size != 0) {
        val iterator = iterator()
        if (iterator.hasNext()) {
            var result = arrayOfNulls<Any?>(size)
            var t = 0
            while (true) {
                val next = t + 1
                result[t] = iterator.next()
                if (next >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // The collection holds more elements than its size said: grow by half
                    var newLength = (next * 3 + 1).ushr(1)
                    // Worked example: with next = 10 the new length is 31 ushr 1 = 15. If overflow
                    // leaves the result no larger than next, the length is capped at Int.MAX_VALUE
                    // - 2, and an OutOfMemoryError is thrown once next has already reached that
                    // cap.
                    if (newLength <= next) {
                        if (next >= Int.MAX_VALUE - 2) {
                            throw OutOfMemoryError()
                        }
                        newLength = Int.MAX_VALUE - 2
                    }

                    result = result.copyOf(newLength)
                } else if (!iterator.hasNext()) {
                    // The iterator ran out before size slots were filled, so the array is trimmed
                    // to the count actually read; for example, size 5 with 3 elements gives a
                    // length-3 array.
                    return result.copyOf(next)
                }
                t = next
            }
        }
    }
    return a
}

fun <T> Collection<T>.b(array: Array<Any?>): Array<Any?> {
    val size = size
    if (size == 0) {
        if (array.isNotEmpty()) {
            array[0] = null
        }
        return array
    }

    val iterator = iterator()
    if (iterator.hasNext()) {
        // A too-small array is replaced by one of exactly size slots, created reflectively with
        // the given array's component type so the result keeps that runtime type.
        var result: Array<Any?> =
            if (size <= array.size) array
            else java.lang.reflect.Array.newInstance(array::class.java.componentType, size)
                    as Array<Any?>

        var t = 0
        while (true) {
            val next = t + 1
            result[t] = iterator.next()
            if (next >= result.size) {
                if (!iterator.hasNext()) {
                    return result
                }
                // The collection holds more elements than its size said: grow by half
                var newLength = (next * 3 + 1).ushr(1)
                if (newLength <= next) {
                    if (next >= Int.MAX_VALUE - 2) {
                        throw OutOfMemoryError()
                    }
                    newLength = Int.MAX_VALUE - 2
                }

                result = result.copyOf(newLength)
            } else if (!iterator.hasNext()) {
                // Mark the end of the elements when the given array was filled in place
                if (result === array) {
                    // For example, 3 elements written into a length-5 array leave index 3 null and
                    // index 4 untouched.
                    array[next] = null
                    return array
                } else {
                    return result.copyOf(next)
                }
            }
            t = next
        }
    }
    // Reached when size was nonzero but the iterator yielded nothing; handled like an empty
    // collection.
    if (array.isNotEmpty()) {
        array[0] = null
    }
    return array
}
