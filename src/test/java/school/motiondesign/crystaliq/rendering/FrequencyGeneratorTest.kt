/*
 * Runs a FrequencyGenerator with a period of 5, a start of 12 and a duration of 25. It checks the
 * values it passes to its callback and that they stop after the callback calls stop.
 */
package school.motiondesign.crystaliq.rendering

import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrequencyGeneratorTest {

    @Test
    fun ticksStartAfterTheStartTickLoopPastTheDurationAndStop() {
        // Synchronized, since ticks and the assertions may run on different threads.
        val ticks = Collections.synchronizedList(mutableListOf<Int>())
        val stopped = CountDownLatch(1)
        lateinit var generator: FrequencyGenerator
        // Start tick 12 / 5 = 2, so the first tick reports 3 × 5; 30 passes 25 and loops back.
        generator = FrequencyGenerator(5, 12, 25) {
            ticks.add(it)
            // Stops from inside the sixth tick.
            if (ticks.size == 6) {
                generator.stop()
                stopped.countDown()
            }
        }
        generator.start()
        assertTrue(stopped.await(2, TimeUnit.SECONDS))
        // Any tick after stop would reach the list during these 50 ms and break the equality.
        Thread.sleep(50)
        assertEquals(listOf(15, 20, 25, 30, 15, 20), ticks)
    }
}
