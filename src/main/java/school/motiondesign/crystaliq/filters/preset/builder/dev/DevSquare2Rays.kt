/*
 * Builds the "square2_rays" preset: getPreset pairs the given FilterEntity with a
 * FractalLensFilter over a six-layer LayeredLensStructure, then appends GeneralPresetBuilder's
 * filters for that entity. getDefaultParameters supplies a starting entity with displace at 0.5.
 * Objects are rebuilt on each call, since none is stored.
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

object DevSquare2Rays {

    /**
     * The lens filter sits at index 0 of the combined array, ahead of the general filters.
     */
    fun getPreset(properties: FilterEntity): CrystaliqPreset = CrystaliqPreset(
        properties,
        getFilters(properties) + GeneralPresetBuilder.getFilters(properties)
    )

    /**
     * Every layer uses 4 as its first argument; the first SunRays pair adds 0.5f as a third
     * argument, and the second pair, (4, 0.8f), leaves it out and so depends on SunRays' default
     * or overload.
     */
    private fun getLensStructure(): LensStructure = LayeredLensStructure(
        listOf(
            SunPolygon(4, 14f),
            SunRays(4, 6f, 0.5f),
            SunRays(4, 6f, 0.5f),
            SunRays(4, 0.8f),
            SunRays(4, 0.8f),
            SunPolygon(4, 0.6f)
        )
    )

    private fun getFilters(properties: FilterEntity): Array<CrystaliqFilter> = arrayOf(
        FractalLensFilter(
            properties,
            getLensStructure()
        )
    )

    /**
     * Each key must equal its entry's id; all defaults stay within 0 to 1.
     */
    fun getDefaultParameters(): FilterEntity = FilterEntity(
        "square2_rays",
        0.5f,
        0.5f,
        1f,
        0f,
        mapOf(
            "displace" to FilterEffectEntity(
                id = "displace",
                value = 0.5f,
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
