/*
 * Pairs an effect id and value with a min/max range, defaulting to 0..1.
 */
package school.motiondesign.crystaliq.model

data class FilterEffectEntity(val id: String, val value: Float, val min: Float = 0f, val max: Float = 1f)
