package net.belteria.common.util.concurrent

import kotlin.concurrent.timer

class TimerImpl(
        name: String? = null,
        delay: Long = 0,
        action: () -> Boolean) {
    private val timer: java.util.Timer

    init {
        // The task cancels itself as soon as the action returns false
        timer = timer(
                name = name,
                initialDelay = 0,
                period = delay
        ) {
            // This cancels only this TimerTask. cancel() below stops the whole java.util.Timer.
            if (!action()) cancel()
        }
    }

    fun cancel() {
        timer.cancel()
    }
}
