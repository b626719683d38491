package school.motiondesign.crystaliq.advert

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppOpenManagerTest {
    private val application = RuntimeEnvironment.getApplication()
    private val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
    private var manager: AppOpenManager? = null

    /** A manager made with these Flutter preferences, and a started Activity it sees as current. */
    private fun manager(vararg prefs: Pair<String, Any>) {
        manager?.let { process.removeObserver(it) }
        val editor = application.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
        for ((key, value) in prefs) {
            if (value is String) editor.putString(key, value) else editor.putBoolean(key, value as Boolean)
        }
        editor.commit()
        manager = AppOpenManager(application)
        Robolectric.buildActivity(Activity::class.java).setup()
        ShadowLog.clear()
    }

    /** Brings the app to the foreground and back; answers how many ads were loaded and how many shown. */
    private fun foreground(): List<Int> {
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        shadowOf(Looper.getMainLooper()).idle()
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        val logs = ShadowLog.getLogsForTag("AppOpenManager").map { it.msg }
        ShadowLog.clear()
        return listOf("onAdLoaded", "onAdShowedFullScreenContent").map { event -> logs.count { it.startsWith(event) } }
    }

    @After
    fun tearDown() {
        manager?.let { process.removeObserver(it) }
    }

    @Test
    fun adIsShownOnForegroundOnlyWhenEnabledAndNotOnTheFirstLaunch() {
        manager()
        assertEquals(listOf(0, 0), foreground())

        // First launch: the ad fetched on start is kept and shown on the next start (then the next is preloaded).
        manager("flutter.app_open_ad_enabled" to true)
        assertEquals(listOf(1, 0), foreground())
        assertEquals(listOf(1, 1), foreground())

        // Later launches: the ad that loads on start is shown at once on the current Activity (then one is preloaded).
        manager("flutter.app_open_ad_enabled" to true, "flutter.first_launch_date" to "2024-01-01")
        assertEquals(listOf(2, 1), foreground())
    }

    @Test
    fun anAdThatFailsToShowIsDroppedAndTheNextOneShown() {
        manager("flutter.app_open_ad_enabled" to true, "flutter.first_launch_date" to "2024-01-01")
        // On a finishing Activity the loaded ad fails to show; a new one is loaded and shown on the next start.
        Robolectric.buildActivity(Activity::class.java).setup().get().finish()
        assertEquals(listOf(2, 0), foreground())
        Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(listOf(1, 1), foreground())
    }

    @Test
    fun anAdLoadedFourHoursAgoIsReplacedBeforeShowing() {
        val loadTime = AppOpenManager::class.java.getDeclaredField("loadTime").apply { isAccessible = true }
        fun loadedAgo(minutes: Long) = loadTime.setLong(manager, System.currentTimeMillis() - minutes * 60_000)
        manager("flutter.app_open_ad_enabled" to true, "flutter.first_launch_date" to "2024-01-01")
        assertEquals(listOf(2, 1), foreground())

        // The held ad is shown as it is (then the next is preloaded); at 4 hours a new one is loaded first.
        loadedAgo(239)
        assertEquals(listOf(1, 1), foreground())
        loadedAgo(240)
        assertEquals(listOf(2, 1), foreground())
    }
}
