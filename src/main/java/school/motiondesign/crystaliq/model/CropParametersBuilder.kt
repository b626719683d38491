/*
 * Reads the crop offsets and scale from a Flutter method call, returning null as soon as any of
 * the three arguments is absent.
 */
package school.motiondesign.crystaliq.model

import io.flutter.plugin.common.MethodCall

object CropParametersBuilder {
    fun fromChannel(call: MethodCall): CropParameters? {
        val offsetX = call.argument<Double>("cropPositionX") ?: return null
        val offsetY = call.argument<Double>("cropPositionY") ?: return null
        val scale = call.argument<Double>("cropScale") ?: return null

        return CropParameters(offsetX, offsetY, scale)
    }
}
