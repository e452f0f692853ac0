package util

/** The average of the last few values added since the last clear. */
class MovingAverage(private val size: Int = 4) {

    private val values = ArrayDeque<Int>()

    fun add(value: Int) {
        if (values.size == size) values.removeFirst()
        values.addLast(value)
    }

    fun average() = if (values.isEmpty()) 0.0 else values.average()

    fun clear() = values.clear()
}
