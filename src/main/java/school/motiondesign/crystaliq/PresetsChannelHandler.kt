/*
 * Answers the one "getPresets" call with a list that holds each preset's parameters from
 * PresetBuilder, converted by FilterBuilder.toChannel. Any other method name gets notImplemented.
 */
package school.motiondesign.crystaliq

import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import school.motiondesign.crystaliq.filters.PresetBuilder
import school.motiondesign.crystaliq.model.FilterBuilder

class PresetsChannelHandler: MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "onMethodCall: ${call.method}")
        when (call.method) {
            GET_PRESETS -> {
                getPresets(result)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * The converted list goes back through the channel's codec, so every element returned by
     * toChannel must be a type that codec can encode.
     */
    private fun getPresets(result: MethodChannel.Result) {
        val presets =
            PresetBuilder.getAllPresetsParameters()
                .map { FilterBuilder.toChannel(it) }

        return result.success(presets)
    }

    companion object {
        const val GET_PRESETS = "getPresets"
        const val TAG = "PresetsChannelHandler"
    }
}
