/*
 * Wraps TimerImpl, which starts running at construction; cancel stops it.
 */
package net.belteria.common.util.concurrent

class Timer(
        val name: String? = null,
        delay: Long = 0,
        action: () -> Boolean) {
    private val timerImpl = TimerImpl(name, delay, action)

    fun cancel() = timerImpl.cancel()
}
