/*
 * Builds the Compliment preset: a FractalLensFilter over a three-layer structure, followed by the
 * shared aberration filter. It also supplies a default FilterEntity whose third and fourth
 * positional floats are plain 1f and 0f.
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

object Compliment {
    /**
     * Lens filter first, then the shared aberration filter from GeneralPresetBuilder, in group
     * order.
     */
    fun getPreset(properties: FilterEntity): CrystaliqPreset = CrystaliqPreset(properties, getFilters(properties) + GeneralPresetBuilder.getFilters(properties))

    /**
     * Returns only the lens filter; GeneralPresetBuilder's filters are concatenated after it in
     * getPreset.
     */
    private fun getFilters(properties: FilterEntity): Array<CrystaliqFilter> {
        return arrayOf(
            FractalLensFilter(properties, getLensStructure()),
        )
    }

    /**
     * The shortest stack among these builders: the opening polygon plus two identical SunRays(12,
     * 6f) layers, which are kept as separate list entries. Each call builds new layer objects.
     */
    private fun getLensStructure(): LensStructure {
        return LayeredLensStructure(listOf(
            SunPolygon(4, 14f),
            SunRays(12, 6f),
            SunRays(12, 6f),
        ))
    }

    /**
     * Blur here is capped at 0.5 rather than 1f, and its value 0.2595819 stays under that cap.
     * Every key equals its entity's id.
     */
    fun getDefaultParameters() = FilterEntity("compliment", 0.36023054f, 0.4838013f, 1f, 0f, mapOf(

        "displace" to FilterEffectEntity(id = "displace",value =  0.11149826f, min = 0f, max = 1f),
        "parallax" to FilterEffectEntity(id = "parallax",value =  0.041811846f, min = 0f, max = 0.5f),
        "blur" to FilterEffectEntity(id = "blur",value =  0.2595819f, min = 0f, max = 0.5f),
        "aberration" to FilterEffectEntity(id = "aberration",value =  0.1f, min = 0f, max = 0.5f)), 0.6f, 1.6f)
}
