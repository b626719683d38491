package school.motiondesign.crystaliq.advert

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import java.util.Date

/**
 * Shows an app open ad each time the whole app returns to the foreground while enabled. It tracks
 * the latest started or resumed activity to show the ad on.
 */
class AppOpenManager(
    private val application: Application
) : LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private val isFirstLaunch: Boolean

    private var appOpenAd: AppOpenAd? = null
    private var isAdShowing = false
    private var currentActivity: Activity? = null
    private var loadTime: Long = 0

    private var isEnabled = false
    var adUnitId: String? = AD_ID_PRODUCTION

    init {
        application.registerActivityLifecycleCallbacks(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        // First launch date key and current app version value from Flutter's `SharedPreferences`.
        val prefs = application.applicationContext.getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE
        )
        val firstLaunch: String? = prefs.getString("flutter.first_launch_date", null)
        val version = prefs.getString("flutter.app_version", null)
        // This flag is stored by the Flutter side and defaults to false, so no ad appears until
        // Dart enables it.
        isEnabled = prefs.getBoolean("flutter.app_open_ad_enabled", false)

        // No stored first-launch date means this is the first run. On that run an ad fetched on
        // start is kept for later instead of shown at once.
        isFirstLaunch = firstLaunch == null

        Log.d(TAG, "init: firstLaunch = [$firstLaunch], version = [$version], isEnabled = $isEnabled")
    }

    fun setEnabled(enabled: Boolean) {
        Log.d(TAG, "setEnabled: $enabled")
        isEnabled = enabled
        // Preloads now so the next foreground can show an ad without waiting for a load.
        if (enabled) fetchAd()
    }

    /**
     * Request an ad.
     */
    private fun fetchAd(showFetched: Boolean = false) {
        // Have unused ad, no need to fetch another.
        if (isAdAvailable()) {
            return
        }
        if (adUnitId != null) {
            AppOpenAd.load(
                application.applicationContext,
                adUnitId!!,
                adRequest,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                object : AppOpenAd.AppOpenAdLoadCallback() {
                    override fun onAdLoaded(ad: AppOpenAd) {
                        // Called when app open ad has loaded.
                        Log.d(TAG, "onAdLoaded: " + ad.adUnitId)

                        appOpenAd = ad
                        loadTime = Date().time

                        // Shown straight after loading, on whichever activity is current when the
                        // load completes.
                        if (showFetched) showAd()
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        // Called when app open ad has failed to load.
                        Log.e(TAG, "onAdFailedToLoad: $loadAdError")
                    }
                }
            )
        } else {
            Log.d(TAG, "Ad ID is null")
        }
    }

    /**
     * Shortcut for building an ad request.
     */
    private val adRequest: AdRequest
        get() {
            return AdRequest.Builder().build()
        }

    /**
     * Check if ad exists and can be shown.
     */
    private fun isAdAvailable(): Boolean {
        // loadTime starts at 0, but the null check keeps that from counting as a fresh ad.
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(AD_EXPIRATION_HOURS)
    }

    /**
     * Shows the ad if one is available, otherwise requests a new one.
     */
    private fun showAdIfAvailable() {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (!(isAdShowing) && isAdAvailable()) {
            showAd()
        } else {
            Log.d(
                TAG,
                "showAdIfAvailable: cant show ad: available=" + isAdAvailable() + ", showing=" + isAdShowing
            )

            // After the first run, the requested ad is shown as soon as it loads.
            fetchAd(!isFirstLaunch)
        }
    }

    /**
     * Show the loaded ad on the current activity.
     */
    private fun showAd() {
        if (appOpenAd != null) {
            // Release the ad once it is dismissed and preload the next one.
            appOpenAd!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    Log.d(TAG, "onAdDismissedFullScreenContent: ")

                    // Cleared before fetchAd(), which returns early while an unexpired ad is still
                    // held.
                    appOpenAd = null
                    isAdShowing = false

                    fetchAd()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Called when fullscreen content failed to show.
                    Log.d(TAG, "onAdFailedToShowFullScreenContent: $adError")

                    // An ad that failed to show can't be shown again, so it is dropped and the next
                    // one is fetched.
                    appOpenAd = null
                    fetchAd()
                }

                override fun onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    Log.d(TAG, "onAdShowedFullScreenContent: ")
                    isAdShowing = true
                }
            })
            // With no current activity the ad stays loaded and nothing is shown.
            if (currentActivity != null) appOpenAd!!.show(currentActivity!!)
        }
    }

    /**
     * Utility method to check if ad was loaded less than n hours ago.
     */
    private fun wasLoadTimeLessThanNHoursAgo(numHours: Long): Boolean {
        // With the 4-hour limit, an ad loaded 3 hours ago gives 10,800,000 < 14,400,000 and is
        // still usable. At exactly 4 hours it is not.
        val dateDifference: Long = (Date().getTime() - this.loadTime)
        val numMilliSecondsPerHour: Long = 3600000
        return (dateDifference < (numMilliSecondsPerHour * numHours))
    }

    /**
     * LifecycleObserver methods
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        Log.d(TAG, "onStart: enabled = " + isEnabled)
        if (isEnabled) showAdIfAvailable()
    }

    /**
     * ActivityLifecycleCallback methods
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Drops the reference so a destroyed activity is not kept. showAd() then skips until
        // another activity starts.
        currentActivity = null
    }

    companion object {
        private const val TAG = "AppOpenManager"
        private const val AD_EXPIRATION_HOURS: Long = 4

        const val AD_ID_TEST: String = "ca-app-pub-3940256099942544/3419835294"
        const val AD_ID_PRODUCTION: String = "ca-app-pub-0000000000000000/0000000000"
    }
}
