/*
 * Drives a repeating clock on a Timer thread, calling onTick every frameLength ms with the elapsed
 * time, and wraps back to the start once duration is passed.
 */
package school.motiondesign.crystaliq.rendering

import android.util.Log
import java.util.Timer
import java.util.TimerTask

class FrequencyGenerator(
    val frameLength: Int,
    val startTime: Int,
    val duration: Int,
    val onTick: (currentTime: Int) -> Unit
) {

    private var tick: Int = 0
    /**
     * Integer division: startTime 100 with frameLength 33 gives 3, so the first tick after start
     * reports 4 × 33 = 132.
     */
    private var startTick = startTime / frameLength
    private var currentTimer: Timer? = null

    companion object {
        private const val TAG = "FrequencyGenerator"
    }

    fun start() {
        stop()
        val timerTask = object : TimerTask() {
            override fun run() {
                tick++
                val currentTime = tick * frameLength
                onTick(currentTime)
                // With frameLength 33 and duration 30000, 30030 is reported, then start cancels
                // this timer and resets tick.
                if (currentTime > duration) {
                    Log.d(TAG, "onTick: restartTimer")
                    start()
                }
            }
        }
        currentTimer = Timer().apply { scheduleAtFixedRate(timerTask, 0, frameLength.toLong()) }
        Log.d(TAG, "start: timer = $currentTimer")
    }

    fun stop() {
        Log.d(TAG, "stop: timer = $currentTimer")
        currentTimer?.cancel()
        tick = startTick
    }
}
