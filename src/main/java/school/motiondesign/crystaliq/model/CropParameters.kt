/*
 * Immutable holder for a crop's horizontal offset, vertical offset and scale.
 */
package school.motiondesign.crystaliq.model

data class CropParameters(
    val offsetX: Double,
    val offsetY: Double,
    val scale: Double
)
