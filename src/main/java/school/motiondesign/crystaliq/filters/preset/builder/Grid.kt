/*
 * Builds the Grid preset: a FractalLensFilter over a three-layer structure, then the shared
 * aberration filter. It also returns default parameters for it.
 */
package school.motiondesign.crystaliq.filters.preset.builder

import school.motiondesign.crystaliq.filters.CrystaliqFilter
import school.motiondesign.crystaliq.filters.lens.FractalLensFilter
import school.motiondesign.crystaliq.filters.lens.LensStructure
import school.motiondesign.crystaliq.filters.lens.structure.GridStructure
import school.motiondesign.crystaliq.filters.lens.structure.LayeredLensStructure
import school.motiondesign.crystaliq.filters.lens.structure.SunPolygon
import school.motiondesign.crystaliq.filters.preset.CrystaliqPreset
import school.motiondesign.crystaliq.model.FilterEffectEntity
import school.motiondesign.crystaliq.model.FilterEntity

object Grid {
    /**
     * Lens filter first, then the shared aberration filter from GeneralPresetBuilder.
     */
    fun getPreset(properties: FilterEntity): CrystaliqPreset = CrystaliqPreset(properties, getFilters(properties) + GeneralPresetBuilder.getFilters(properties))

    /**
     * Wraps the lens filter in a one-element array for concatenation in getPreset; it receives the
     * same properties as the aberration filter that follows.
     */
    private fun getFilters(properties: FilterEntity): Array<CrystaliqFilter> {
        return arrayOf(
            FractalLensFilter(properties, getLensStructure()),
        )
    }

    /**
     * The opening SunPolygon(4, 14f) is followed by two equal GridStructure(16, 16, 0.8f, 0.8f)
     * layers. Because the list keeps duplicates, the grid appears twice in the stack. Each call
     * builds new objects, so presets do not share layers.
     */
    private fun getLensStructure(): LensStructure {
        return LayeredLensStructure(listOf(
            SunPolygon(4, 14f),
            GridStructure(16, 16,0.8f, 0.8f),
            GridStructure(16, 16,0.8f, 0.8f)
        ))
    }
    /**
     * Displace is the largest default here at 0.3 within 0..1, and blur 0.1 is capped at 0.5. Keys
     * equal ids, and the parallax and aberration entries are the same as in the other builders
     * shown.
     */
    fun getDefaultParameters() = FilterEntity("grid", 0.5720461f, 0.46544278f, 0.7718346f, -0.28624368f, mapOf(

        "displace" to FilterEffectEntity(id = "displace",value =  0.3f, min = 0f, max = 1f),
        "parallax" to FilterEffectEntity(id = "parallax",value =  0.041811846f, min = 0f, max = 0.5f),
        "blur" to FilterEffectEntity(id = "blur",value =  0.1f, min = 0f, max = 0.5f),
        "aberration" to FilterEffectEntity(id = "aberration",value =  0.1f, min = 0f, max = 0.5f)), 0.6f, 1.6f)

}
