/*
 * Builds the "square_rays" preset: getPreset joins the given FilterEntity with a FractalLensFilter
 * over a four-layer LayeredLensStructure, followed by GeneralPresetBuilder's filters for the same
 * entity. getDefaultParameters offers a starting entity with displace at 0.3. Fresh objects are
 * built on every call.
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

object DevSquareRays {

    fun getPreset(properties: FilterEntity): CrystaliqPreset = CrystaliqPreset(
        properties,
        getFilters(properties) + GeneralPresetBuilder.getFilters(properties)
    )

    /**
     * All four layers pass 4 first: SunPolygon(4, 14f), then two equal but distinct SunRays(4,
     * 6f), then SunPolygon(4, 0.8f), kept in this order by listOf.
     */
    private fun getLensStructure(): LensStructure = LayeredLensStructure(
        listOf(
            SunPolygon(4, 14f),
            SunRays(4, 6f),
            SunRays(4, 6f),
            SunPolygon(4, 0.8f)
        )
    )

    /**
     * Builds exactly one FractalLensFilter, from the same properties object that getPreset
     * received.
     */
    private fun getFilters(properties: FilterEntity): Array<CrystaliqFilter> = arrayOf(
        FractalLensFilter(
            properties,
            getLensStructure()
        )
    )

    /**
     * Map keys mirror each entry's id, so rename both together; defaults lie within their 0 to 1
     * ranges.
     */
    fun getDefaultParameters(): FilterEntity = FilterEntity(
        "square_rays",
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
