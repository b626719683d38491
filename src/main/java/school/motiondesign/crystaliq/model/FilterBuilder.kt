/*
 * Converts filter settings between Flutter channel data and FilterEntity. fromChannel reads a
 * MethodCall and fromChannelMap reads a plain argument map. Both require id, centre, zoom,
 * rotation and effects, and return null when any of these is missing. They narrow the doubles to
 * floats and build effects through effectsFromChannel. toChannel goes the other way, widening
 * floats back to doubles under different key names and flattening effects into a list.
 */
package school.motiondesign.crystaliq.model

import io.flutter.plugin.common.MethodCall

object FilterBuilder {

    val TAG = "FilterBuilder"

    fun fromChannel(call: MethodCall): FilterEntity? {
        val filterId = call.argument<String>("filterId") ?: return null
        val centerX = call.argument<Double>("filterCenterX") ?: return null
        val centerY = call.argument<Double>("filterCenterY") ?: return null
        val zoom = call.argument<Double>("filterZoom") ?: return null
        val rotation = call.argument<Double>("filterRotation") ?: return null
        val effectsMap = call.argument<Map<String, Double>>("filterEffects") ?: return null
        val effects = effectsFromChannel(effectsMap)
        // The watermark is optional. A missing value falls back to WatermarkType.NONE instead of
        // rejecting the call.
        val watermark = call.argument<Int>("watermark")
        val type = watermark?.let { WatermarkType.valueOf(it) } ?: WatermarkType.NONE

        return FilterEntity(
            filterId,
            centerX.toFloat(),
            centerY.toFloat(),
            zoom.toFloat(),
            rotation.toFloat(),
            effects,
            watermarkType = type
        )
    }

    /**
     * Effects arrive as id-to-value pairs, so only id and value are set here and any other
     * FilterEffectEntity fields take constructor defaults. An empty input map gives an empty
     * result.
     */
    private fun effectsFromChannel(effectsMap: Map<String, Double>): Map<String, FilterEffectEntity> {
        val effects = mutableMapOf<String, FilterEffectEntity>()
        for ((id, value) in effectsMap) {
            effects[id] = FilterEffectEntity(id, value.toFloat())
        }
        return effects
    }

    fun fromChannelMap(arguments: Map<String, Any?>): FilterEntity? {
        // The "as String?" and "as Double?" casts turn an absent key into null. A key holding
        // another type throws ClassCastException instead.
        val filterId = arguments["filterId"] as String? ?: return null
        val centerX = arguments["filterCenterX"] as Double? ?: return null
        val centerY = arguments["filterCenterY"] as Double? ?: return null
        val zoom = arguments["filterZoom"] as Double? ?: return null
        val rotation = arguments["filterRotation"] as Double? ?: return null
        val effectsMap = arguments["filterEffects"] as Map<String, Double>? ?: return null
        val effects = effectsFromChannel(effectsMap)
        val watermark = arguments["watermark"] as Int?
        val type = watermark?.let { WatermarkType.valueOf(it) } ?: WatermarkType.NONE

        return FilterEntity(
            filterId, centerX.toFloat(), centerY.toFloat(), zoom.toFloat(), rotation.toFloat(), effects,
            watermarkType = type
        )
    }

    /**
     * The output keys ("id", "centerX" and so on) differ from the ones fromChannel reads, and min
     * and max zoom are added.
     */
    fun toChannel(filter: FilterEntity): Map<String, Any> {
        return mapOf(
            "id" to filter.id,
            "centerX" to filter.centerX.toDouble(),
            "centerY" to filter.centerY.toDouble(),
            "zoom" to filter.zoom.toDouble(),
            "minZoom" to filter.minZoom.toDouble(),
            "maxZoom" to filter.maxZoom.toDouble(),
            "rotation" to filter.rotation.toDouble(),
            "effects" to effectsToChannel(filter.effects)
        )
    }

    /**
     * The map keys are dropped because each effect carries its own id. List order follows the
     * map's iteration order.
     */
    private fun effectsToChannel(effects: Map<String, FilterEffectEntity>): List<Map<String, Any>> = effects.map { (_, effect) ->
        mapOf(
            "id" to effect.id,
            "value" to effect.value.toDouble(),
            "min" to effect.min.toDouble(),
            "max" to effect.max.toDouble()
        )
    }
}
