package de.rendavia.mticket.buyticket.productlist

import java.util.Timer
import java.util.TimerTask

/**
 * Each call to startWatching creates its own Timer thread, and that thread ends only when the poll
 * task cancels it.
 */
class ManifestSyncWatchdog {
    private val PERIOD = 100L
    private val DELAY = 100L

    interface ManifestSyncTimeoutListener {
        /**
         * Callback method to inform the listener that polling has ended.
         *
         * @param timedOut whether the maximum number of polls was reached
         */
        fun onManifestSyncServiceTimedOut(timedOut: Boolean)
    }

    /**
     * The poll task that checks [ManifestSyncStatusAccessor.isStatusReady] every [PERIOD] ms.
     *
     *
     * Polling goes on while the status is set, for at most 5 seconds; afterwards it reports a time out.
     */
    private class ManifestSyncPollTask(
        private val statusAccessor: ManifestSyncStatusAccessor,
        private val listener: ManifestSyncTimeoutListener,
        private val timer: Timer
    ) :
        TimerTask() {
        /**
         * 50*100ms=5000ms -> 5 seconds, afterwards time out.
         */
        private var attempts = 0
        private val maxAttempts = 50

        override fun run() {
            // A poll counts as an attempt only while the status is ready; the first poll that
            // finds it not ready reports right away.
            if (statusAccessor.isStatusReady && attempts < maxAttempts) {
                ++attempts
                return
            }
            // With 50 attempts at 100 ms, reaching the limit takes about 5 seconds after the first
            // 100 ms delay.
            if (attempts >= maxAttempts) {
                // time out, the maximum number of polls was reached.
                listener.onManifestSyncServiceTimedOut(true)
            } else {
                // This runs when the status stopped being ready before the limit was reached.
                listener.onManifestSyncServiceTimedOut(false)
            }
            // Cancelling the timer stops this task and frees the timer thread, so the listener is
            // called exactly once.
            timer.cancel()
        }
    }

    fun startWatching(
        manifestSyncServiceStatusAccessor: ManifestSyncStatusAccessor,
        manifestSyncServiceGateResultListener: ManifestSyncTimeoutListener
    ) {
        val timer = Timer()
        val timeout: TimerTask =
            ManifestSyncPollTask(manifestSyncServiceStatusAccessor, manifestSyncServiceGateResultListener, timer)
        // scheduleAtFixedRate tries to catch up on missed runs, so after a stall several polls can
        // run back to back.
        timer.scheduleAtFixedRate(timeout, DELAY, PERIOD)
    }
}
