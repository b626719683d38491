/*
 * Builds the "diamond" preset: getPreset pairs the given FilterEntity with an array whose first
 * filter is a FractalLensFilter over a four-layer LayeredLensStructure, followed by
 * GeneralPresetBuilder's filters for the same entity. getDefaultParameters supplies an entity a
 * caller can feed back into getPreset. Nothing is cached, so each call builds new filter and
 * structure objects.
 */
package school.motiondesign.crystaliq.filters.preset.builder.dev

import school.motiondesign.crystaliq.filters.CrystaliqFilter
import school.motiondesign.crystaliq.filters.lens.FractalLensFilter
import school.motiondesign.crystaliq.filters.lens.LensStructure
import school.motiondesign.crystaliq.filters.lens.structure.LayeredLensStructure
import school.motiondesign.crystaliq.filters.lens.structure.SunPolygon
import school.motiondesign.crystaliq.filters.lens.structure.SunRays
import school.motiondesign.crystaliq.filters.preset.CrystaliqPreset
import school.motiondesign.crystaliq.filters.preset.builder.GeneralPresetBuilder
import school.motiondesign.crystaliq.model.FilterEffectEntity
import school.motiondesign.crystaliq.model.FilterEntity

object DevDiamond {

    /**
     * Array plus returns a new array with the lens filter at index 0 and the general filters after
     * it; swapping the operands would move the lens filter behind them.
     */
    fun getPreset(properties: FilterEntity): CrystaliqPreset = CrystaliqPreset(
        properties,
        getFilters(properties) + GeneralPresetBuilder.getFilters(properties)
    )

    /**
     * Layers keep the order listed, and the two SunRays(5, 6f) entries are separate instances with
     * equal arguments, so removing one takes the count from four to three.
     */
    private fun getLensStructure(): LensStructure = LayeredLensStructure(
        listOf(
            SunPolygon(4, 14f),
            SunRays(5, 6f),
            SunRays(5, 6f),
            SunPolygon(5, 0.7f)
        )
    )

    private fun getFilters(properties: FilterEntity): Array<CrystaliqFilter> = arrayOf(
        FractalLensFilter(
            properties,
            getLensStructure()
        )
    )

    /**
     * Each map key repeats its entry's id, so a rename has to change both; every default value
     * lies within its 0 to 1 range, for example displace at 0.3.
     */
    fun getDefaultParameters(): FilterEntity = FilterEntity(
        "diamond",
        0.5f,
        0.5f,
        1f,
        0f,
        mapOf(
            "displace" to FilterEffectEntity(
                id = "displace",
                value = 0.3f,
                min = 0f,
                max = 1f
            ),
            "parallax" to FilterEffectEntity(
                id = "parallax",
                value = 0.5f,
                min = 0f,
                max = 1f
            ),
            "blur" to FilterEffectEntity(
                id = "blur",
                value = 0.1f,
                min = 0f,
                max = 1f
            ),
            "aberration" to FilterEffectEntity(
                id = "aberration",
                value = 0.1f,
                min = 0f,
                max = 1f
            )
        ),
        0.6f,
        1.6f
    )
}
