/*
 * Filter state: center position, zoom, rotation, an effects map and watermark, with zoom bounds
 * defaulting to 0.6..1.6.
 */
package school.motiondesign.crystaliq.model

data class FilterEntity(
    val id: String,
    val centerX: Float, val centerY: Float,
    val zoom: Float, val rotation: Float,
    val effects:Map<String, FilterEffectEntity>,
    val minZoom:Float = 0.6f,
    val maxZoom:Float = 1.6f,
    val watermarkType:WatermarkType = WatermarkType.NONE
) {
    /**
     * Works on a copy of the map, so this instance keeps its effects; an effect whose id already
     * exists replaces the old entry.
     */
    fun copyWithEffect(effect: FilterEffectEntity):FilterEntity {
        val effects = this.effects.toMutableMap().also {
            it[effect.id] = effect
        }
        return copy(effects = effects)
    }
}
