/*
 * Builds the Banquet preset: a FractalLensFilter over a four-layer structure, followed by
 * GeneralPresetBuilder's aberration filter. A matching default FilterEntity is provided as well.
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

object Banquet {
    /**
     * Array concatenation keeps the lens filter at index 0 and the aberration filter at index 1,
     * and that is the order GlFilterGroup receives.
     */
    fun getPreset(properties: FilterEntity): CrystaliqPreset = CrystaliqPreset(properties, getFilters(properties) + GeneralPresetBuilder.getFilters(properties))

    /**
     * One lens filter; the shared filters are added by getPreset, not here.
     */
    private fun getFilters(properties: FilterEntity): Array<CrystaliqFilter> {
        return arrayOf(
            FractalLensFilter(properties, getLensStructure()),
        )
    }

    /**
     * Apart from the opening SunPolygon(4, 14f), every layer uses the count 15. The duplicated
     * SunRays entry is kept as two separate layers, and each call builds new objects.
     */
    private fun getLensStructure(): LensStructure {
        return LayeredLensStructure(listOf(
            SunPolygon(4, 14f),
            SunRays(15, 6f),
            SunRays(15, 6f),
            SunPolygon(15, 0.6f),
        ))
    }

    /**
     * Here displace and blur both range up to 1f. Each value lies inside its bounds; for example,
     * blur 0.41289198 is within 0..1. Keys match the ids.
     */
    fun getDefaultParameters() = FilterEntity("banquet", 0.50072044f, 0.5669547f, 1.3095137f, 0.24695218f, mapOf(

        "displace" to FilterEffectEntity(id = "displace",value =  0.16027875f, min = 0f, max = 1f),
        "parallax" to FilterEffectEntity(id = "parallax",value =  0.041811846f, min = 0f, max = 0.5f),
        "blur" to FilterEffectEntity(id = "blur",value =  0.41289198f, min = 0f, max = 1f),
        "aberration" to FilterEffectEntity(id = "aberration",value =  0.1f, min = 0f, max = 0.5f)), 0.6f, 1.6f)
}
