package app.dispatch.core

/**
 * Gives each thread its own [EventLoop].
 */
internal object ThreadLocalEventLoop {
    private val loops = ThreadLocal<EventLoop>()

    val eventLoop: EventLoop
        get() = loops.get() ?: EventLoop().also { loops.set(it) }
}

/**
 * Queues unconfined tasks of one thread while a task of that thread is being resumed.
 */
internal class EventLoop {
    // Unconfined uses count in the high 32 bits, the others in the low bits.
    private var useCount = 0L
    private val unconfinedQueue = ArrayDeque<DispatchedTask<*>>()

    private fun delta(unconfined: Boolean) = if (unconfined) 1L shl 32 else 1L

    val isUnconfinedLoopActive: Boolean
        get() = useCount >= delta(unconfined = true)

    fun incrementUseCount(unconfined: Boolean) {
        useCount += delta(unconfined)
    }

    fun decrementUseCount(unconfined: Boolean) {
        useCount -= delta(unconfined)
    }

    fun dispatchUnconfined(task: DispatchedTask<*>) {
        unconfinedQueue.addLast(task)
    }

    /**
     * Runs the oldest queued task; false when none was queued.
     */
    fun processUnconfinedEvent(): Boolean {
        val task = unconfinedQueue.removeFirstOrNull() ?: return false
        task.run()
        return true
    }
}
