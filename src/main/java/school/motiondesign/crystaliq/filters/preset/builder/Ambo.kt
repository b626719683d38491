/*
 * Builds the Ambo preset: a FractalLensFilter over a three-layer lens structure, followed by the
 * shared aberration filter. It also supplies the default FilterEntity a caller can pass to
 * getPreset. Ambo's displace and blur ceilings are lower than in any other preset builder shown
 * here.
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

object Ambo {
    /**
     * The lens filter comes first, then the shared filters from GeneralPresetBuilder, in the order
     * handed to GlFilterGroup.
     */
    fun getPreset(properties: FilterEntity): CrystaliqPreset = CrystaliqPreset(properties, getFilters(properties) + GeneralPresetBuilder.getFilters(properties))

    /**
     * Returns a one-element array so getPreset can concatenate it with GeneralPresetBuilder's
     * array. Both filters receive the same properties instance.
     */
    private fun getFilters(properties: FilterEntity): Array<CrystaliqFilter> {
        return arrayOf(
            FractalLensFilter(properties, getLensStructure()),
        )
    }

    /**
     * Each call builds fresh structure objects, so two presets made here do not share lens layers.
     * Layers are listed in order, and the two identical GridStructure entries stay two separate
     * layers in the list.
     */
    private fun getLensStructure(): LensStructure {
        return LayeredLensStructure(listOf(
            SunPolygon(4, 14f),
            GridStructure(1, 2,7f, 14f),
            GridStructure(1, 2,7f, 14f),
        ))
    }

    /**
     * Positional floats feed FilterEntity's constructor, and the first argument is the object name
     * in lower case. Each effect's key matches its id, and its value lies within min..max; for
     * example, displace 0.0472872 sits under its 0.14285713 ceiling.
     */
    fun getDefaultParameters() = FilterEntity("ambo", 0.57348704f, 0.4487041f, 1.5802193f, -0.23728576f, mapOf(

        "displace" to FilterEffectEntity(id = "displace",value =  0.0472872f, min = 0f, max = 0.14285713f),
        "parallax" to FilterEffectEntity(id = "parallax",value =  0.041811846f, min = 0f, max = 0.5f),
        "blur" to FilterEffectEntity(id = "blur",value =  0.05550024f, min = 0f, max = 0.14285713f),
        "aberration" to FilterEffectEntity(id = "aberration",value =  0.1f, min = 0f, max = 0.5f)), 0.6f, 1.6f)
}
