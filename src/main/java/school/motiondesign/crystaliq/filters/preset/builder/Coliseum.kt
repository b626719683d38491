/*
 * Builds the Coliseum preset: a FractalLensFilter over a six-layer structure, then the shared
 * aberration filter. It also returns default parameters keyed by effect id.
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

object Coliseum {
    /**
     * Lens filter first, then the shared aberration filter from GeneralPresetBuilder.
     */
    fun getPreset(properties: FilterEntity): CrystaliqPreset = CrystaliqPreset(properties, getFilters(properties) + GeneralPresetBuilder.getFilters(properties))

    /**
     * A one-element array holding the lens filter, built from the same properties later passed to
     * the preset, so a later properties assignment updates it along with the aberration filter.
     */
    private fun getFilters(properties: FilterEntity): Array<CrystaliqFilter> {
        return arrayOf(
            FractalLensFilter(properties, getLensStructure()),
        )
    }

    /**
     * The layer sequence matches Ares, except that the rays and the closing polygon use 15 instead
     * of 4 and the closing polygon takes 0.4f rather than 0.6f. Layer objects are new on every
     * call.
     */
    private fun getLensStructure(): LensStructure {
        return LayeredLensStructure(listOf(
            SunPolygon(4, 14f),
            SunRays(15, 6f, 0.5f),
            SunRays(15, 6f, 0.5f),
            SunRays(15, 0.8f),
            SunRays(15, 0.8f),
            SunPolygon(15, 0.4f),
        ))
    }

    /**
     * The fourth positional float is exactly 1.6f here. Each effect value lies within its
     * min..max; for example, displace 0.19337979 is within 0..1 and blur 0.35191637 within 0..0.8.
     */
    fun getDefaultParameters() = FilterEntity("coliseum", 0.42146975f , 0.6684665f , 1.6f, 0.10693349f, mapOf(

        "displace" to FilterEffectEntity(id = "displace",value =  0.19337979f, min = 0f, max = 1f),
        "parallax" to FilterEffectEntity(id = "parallax",value =  0.041811846f, min = 0f, max = 0.5f),
        "blur" to FilterEffectEntity(id = "blur",value =  0.35191637f, min = 0f, max = 0.8f),
        "aberration" to FilterEffectEntity(id = "aberration",value =  0.1f, min = 0f, max = 0.5f)), 0.6f, 1.6f)
}
