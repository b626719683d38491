/*
 * Routes Flutter method-channel calls to an AppOpenManager built in setup, which must run before
 * calls have any effect. Until then both handled methods only log and still reply success. Unknown
 * method names get notImplemented.
 */
package school.motiondesign.crystaliq.advert

import android.app.Application
import android.content.Context
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AdvertChannelHandler : MethodChannel.MethodCallHandler {

    private lateinit var appOpenManager: AppOpenManager

    fun setup(applicationContext: Context) {
        Log.d(TAG, "setup: ")
        // The cast throws if the given context is not an Application, so callers must pass the
        // application context.
        appOpenManager = AppOpenManager(applicationContext as Application)
    }

    fun detach() {

    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initAppOpenAdvert" -> initAppOpenAdvert(call, result)
            "setAppOpenAdvertEnabled" -> setAppOpenAdvertEnabled(call, result)
            else -> result.notImplemented()
        }
    }

    private fun initAppOpenAdvert(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "initAppOpenAdvert: ")
        if (this::appOpenManager.isInitialized) {
            // A missing "advertId" sets adUnitId to null, after which fetchAd only logs and loads
            // nothing.
            appOpenManager.adUnitId = call.argument<String>("advertId")
        } else {
            Log.d(TAG, "initAppOpenAdvert: appOpenManager not initialized yet")
        }
        result.success(null)
    }

    private fun setAppOpenAdvertEnabled(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "setAppOpenAdvertEnabled: ")
        if (this::appOpenManager.isInitialized) {
            val enabledArg = call.argument<Boolean?>("enabled")
            // A missing "enabled" is reported as an error only after setup; before it, the same
            // call succeeds.
            if (enabledArg == null) {
                result.error("Missed argument", "Missed argument 'enabled'", null)
                return
            }
            // Passing true starts a fetch at once; false only stops ads on later process starts.
            appOpenManager.setEnabled(enabledArg)

            result.success(null)
        } else {
            Log.d(TAG, "initAppOpenAdvert: appOpenManager not initialized yet")
            result.success(null)
        }
    }

    companion object {
        private const val TAG = "AdvertChannelHandler"
    }
}
