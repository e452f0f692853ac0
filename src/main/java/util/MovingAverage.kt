package util

/** The average of the values added since the last clear. */
class MovingAverage {

    private var sum = 0L
    private var count = 0

    fun add(value: Int) {
        sum += value
        count++
    }

    fun average() = if (count == 0) 0.0 else sum.toDouble() / count

    fun clear() {
        sum = 0
        count = 0
    }
}
