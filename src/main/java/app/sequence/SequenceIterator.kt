/*
 * Lazily walks a chain of values: the first comes from sequence.source.service, and each later one
 * from sequence.transform applied to the previous value, stopping at the first null.
 */
package app.sequence

class SequenceIterator<T : Any>(private val sequence: SequenceWrapper) : Iterator<T> {
    /**
     * -2 means not started, -1 means the last value was consumed, 0 means exhausted and 1 means a
     * value is ready.
     */
    private var state = -2
    private var current: T? = null

    private fun computeNext() {
        current = if (state == -2) sequence.source.service as T? else sequence.transform.invoke(current!!) as T?
        state = if (current == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        if (state < 0) computeNext()
        return state == 1
    }

    override fun next(): T {
        if (state < 0) computeNext()
        if (state == 0) throw NoSuchElementException()
        val value = current as T
        state = -1
        return value
    }
}
