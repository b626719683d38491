/*
 * Builds the Ares preset: a FractalLensFilter over a six-layer lens structure, followed by the
 * shared aberration filter from GeneralPresetBuilder. getDefaultParameters gives the starting
 * FilterEntity for it.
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

object Ares {
    /**
     * The result holds two filters, lens first and aberration second, and both are built from the
     * same properties.
     */
    fun getPreset(properties: FilterEntity): CrystaliqPreset = CrystaliqPreset(properties, getFilters(properties) + GeneralPresetBuilder.getFilters(properties))

    /**
     * A single-element array, kept as an array so the + in getPreset can join it to the shared
     * filters.
     */
    private fun getFilters(properties: FilterEntity): Array<CrystaliqFilter> {
        return arrayOf(
            FractalLensFilter(properties, getLensStructure()),
        )
    }

    /**
     * Layers are passed in list order: an opening polygon, two three-argument SunRays, two
     * two-argument SunRays and a closing polygon. Each call creates new layer objects.
     */
    private fun getLensStructure(): LensStructure {
        return LayeredLensStructure(listOf(
            SunPolygon(4, 14f),
            SunRays(4, 6f, 0.5f),
            SunRays(4, 6f, 0.5f),
            SunRays(4, 0.8f),
            SunRays(4, 0.8f),
            SunPolygon(4, 0.6f),
        ))
    }

    /**
     * The map key equals each entity's id, and each value stays inside its range; for example,
     * blur 0.18989547 is below its 0.8 max. The parallax and aberration entries match those of
     * every other builder shown.
     */
    fun getDefaultParameters() = FilterEntity("ares", 0.58645535f, 0.5653348f, 1.1021056f, 1.0017873f, mapOf(

        "displace" to FilterEffectEntity(id = "displace",value =  0.23344947f, min = 0f, max = 1f),
        "parallax" to FilterEffectEntity(id = "parallax",value =  0.041811846f, min = 0f, max = 0.5f),
        "blur" to FilterEffectEntity(id = "blur",value =  0.18989547f, min = 0f, max = 0.8f),
        "aberration" to FilterEffectEntity(id = "aberration",value =  0.1f, min = 0f, max = 0.5f)), 0.6f, 1.6f)
}
