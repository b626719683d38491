/*
 * Voice builds a fractal-lens preset from the shared SunPolygon(4, size = 14f) base, a pair of
 * SunRays(5, size = 6f) and a closing SunPolygon(5, size = 0.7f), all at the default scale.
 * getPreset calls getFilters, which calls getLensStructure, so every call builds new filter and
 * structure objects, and it places the lens before GeneralPresetBuilder's filters.
 * getDefaultParameters supplies the starting FilterEntity.
 */
package school.motiondesign.crystaliq.filters.preset.builder

import school.motiondesign.crystaliq.filters.CrystaliqFilter
import school.motiondesign.crystaliq.filters.lens.FractalLensFilter
import school.motiondesign.crystaliq.filters.lens.LensStructure
import school.motiondesign.crystaliq.filters.lens.structure.LayeredLensStructure
import school.motiondesign.crystaliq.filters.lens.structure.SunPolygon
import school.motiondesign.crystaliq.filters.lens.structure.SunRays
import school.motiondesign.crystaliq.filters.preset.CrystaliqPreset
import school.motiondesign.crystaliq.model.FilterEffectEntity
import school.motiondesign.crystaliq.model.FilterEntity

object Voice {
    /**
     * The lens filter comes first, then GeneralPresetBuilder's filters are concatenated.
     */
    fun getPreset(properties: FilterEntity) =
        CrystaliqPreset(
            properties,
            getFilters(properties) +
                    GeneralPresetBuilder.getFilters(properties)
        )
    /**
     * This is Sirens without the displaceFactor-0.5 pair and the size-0.8 pair. Two SunRays(5) of
     * size 6 are closed by SunPolygon(5, size = 0.7f).
     */
    private fun getLensStructure(): LensStructure =
        LayeredLensStructure(
            listOf(
                SunPolygon(4, size = 14f),
                SunRays(5, size = 6f),
                SunRays(5, size = 6f),
                SunPolygon(5, size = 0.7f)
            )
        )
    /**
     * Only the lens is in this array. The properties it receives are the same object that
     * getPreset passes on to GeneralPresetBuilder.
     */
    private fun getFilters(properties: FilterEntity): Array<CrystaliqFilter> =
        arrayOf(
            FractalLensFilter(properties, getLensStructure())
        )
    /**
     * Zoom 0.6559446 sits just above minZoom 0.6 in the 0.6 to 1.6 range. Blur 0.27351916 and
     * displace 0.23867595 fall inside their 0 to 1 ranges. The parallax entry of 0.041811846 over
     * 0 to 0.5 matches every preset here. The map stays positional after rotation.
     */
    fun getDefaultParameters() = FilterEntity(
        id = "voice",
        centerX = 0.49279538f,
        centerY = 0.44546437f,
        zoom = 0.6559446f,
        rotation = -0.06174962f,
        mapOf(
            "displace" to FilterEffectEntity("displace", 0.23867595f, 0f, 1f),
            "parallax" to FilterEffectEntity("parallax", 0.041811846f, 0f, 0.5f),
            "blur" to FilterEffectEntity("blur", 0.27351916f, 0f, 1f),
            "aberration" to FilterEffectEntity("aberration", 0.1f, 0f, 0.5f)
        )
        ,maxZoom = 1.6f
        ,minZoom = 0.6f
    )
}
