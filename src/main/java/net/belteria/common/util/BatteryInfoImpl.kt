/*
 * Polls the sticky battery-changed broadcast on a Timer and reports the charge as a rounded
 * percentage to callback, which runs on the timer's thread. start creates the timer only once;
 * stop cancels it and clears both fields so a later start can begin again.
 */
package net.belteria.common.util

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt

class BatteryInfoImpl(
    private val context: Context,
    private val callback: (BatteryInfo.Update) -> Unit
) {
    var timer: Timer? = null
    var batteryStatus: Intent? = null

    fun start() {
        if (timer != null) {
            // start is already executed once
            return
        }

        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)

        // A null receiver registers nothing and returns the last sticky battery intent, read
        // here and read again on every tick.
        batteryStatus = context.ctx.registerReceiver(null, intentFilter)

        timer = Timer("Battery check", false).also {
            // A zero delay makes the first check run at once, then every 60 000 ms.
            it.schedule(object : TimerTask() {
                override fun run() {
                    batteryStatus = context.ctx.registerReceiver(null, intentFilter)
                    batteryStatus?.let {
                        val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                        val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

                        // For example, level 37 with scale 50 gives 3700 / 50.0 = 74.0, reported
                        // as 74.
                        val batteryPercentage: Int = ((level * 100) / scale.toFloat()).roundToInt()
                        callback(BatteryInfo.Update(batteryPercentage))
                    }
                }
            }, 0, 60 * 1000)
        }
    }

    fun stop() {
        timer?.cancel()
        timer = null
        batteryStatus = null
    }
}
