/*
 * Builds the Four preset: a FractalLensFilter over a four-layer structure, then the shared
 * aberration filter from GeneralPresetBuilder. It also provides the default FilterEntity for this
 * preset.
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

object Four {
    /**
     * The result holds two filters in order, lens then aberration, and both receive properties.
     */
    fun getPreset(properties: FilterEntity): CrystaliqPreset = CrystaliqPreset(properties, getFilters(properties) + GeneralPresetBuilder.getFilters(properties))

    /**
     * A one-element array so that getPreset can append the shared filters with +.
     */
    private fun getFilters(properties: FilterEntity): Array<CrystaliqFilter> {
        return arrayOf(
            FractalLensFilter(properties, getLensStructure()),
        )
    }

    /**
     * Every layer after the opening polygon uses the count 4, ending in SunPolygon(4, 0.8f). The
     * two SunRays entries are equal but remain two layers, and new objects are built on every
     * call.
     */
    private fun getLensStructure(): LensStructure {
        return LayeredLensStructure(listOf(
            SunPolygon(4, 14f),
            SunRays(4, 6f),
            SunRays(4, 6f),
            SunPolygon(4, 0.8f),
        ))
    }

    /**
     * Values lie within their ranges: displace 0.16 and blur 0.1 are both within 0..1. Each map
     * key matches the id of the entity it holds.
     */
    fun getDefaultParameters() = FilterEntity("four", 0.5518732f, 0.45410368f, 1.1571523f, -0.42315057f, mapOf(

        "displace" to FilterEffectEntity(id = "displace",value =  0.16f, min = 0f, max = 1f),
        "parallax" to FilterEffectEntity(id = "parallax",value =  0.041811846f, min = 0f, max = 0.5f),
        "blur" to FilterEffectEntity(id = "blur",value =  0.1f, min = 0f, max = 1f),
        "aberration" to FilterEffectEntity(id = "aberration",value =  0.1f, min = 0f, max = 0.5f)), 0.6f, 1.6f)
}
