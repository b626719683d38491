/*
 * Builds the "diamond2" preset: getPreset pairs the given FilterEntity with a FractalLensFilter
 * over a six-layer LayeredLensStructure, followed by GeneralPresetBuilder's filters for that
 * entity. getDefaultParameters gives a starting entity for getPreset, with displace at 0.5.
 * Structures and filters are rebuilt on every call, since no field holds them.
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

object DevDiamond2 {

    fun getPreset(properties: FilterEntity): CrystaliqPreset = CrystaliqPreset(
        properties,
        getFilters(properties) + GeneralPresetBuilder.getFilters(properties)
    )

    /**
     * Six layers in list order; the first two SunRays pass a third argument of 0.5f, while the
     * later two, (5, 0.8f), omit it and so depend on SunRays' own default or overload.
     */
    private fun getLensStructure(): LensStructure = LayeredLensStructure(
        listOf(
            SunPolygon(4, 14f),
            SunRays(5, 6f, 0.5f),
            SunRays(5, 6f, 0.5f),
            SunRays(5, 0.8f),
            SunRays(5, 0.8f),
            SunPolygon(5, 0.6f)
        )
    )

    /**
     * Passes the same properties instance that getPreset received, and returns a one-element
     * array.
     */
    private fun getFilters(properties: FilterEntity): Array<CrystaliqFilter> = arrayOf(
        FractalLensFilter(
            properties,
            getLensStructure()
        )
    )

    /**
     * Each map key must match its entry's id; all four defaults fall inside their 0 to 1 bounds.
     */
    fun getDefaultParameters(): FilterEntity = FilterEntity(
        "diamond2",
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
