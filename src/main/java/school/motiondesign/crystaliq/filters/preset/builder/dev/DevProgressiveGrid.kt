/*
 * Builds the "progressive_grid" preset: getPreset pairs the given FilterEntity with a
 * FractalLensFilter over a SunPolygon and two ProgressiveGridStructure layers, then
 * GeneralPresetBuilder's filters for that entity. getDefaultParameters returns a starting entity
 * with displace at 0.3. No field is kept, so each call yields fresh objects.
 */
package school.motiondesign.crystaliq.filters.preset.builder.dev

import school.motiondesign.crystaliq.filters.CrystaliqFilter
import school.motiondesign.crystaliq.filters.lens.FractalLensFilter
import school.motiondesign.crystaliq.filters.lens.LensStructure
import school.motiondesign.crystaliq.filters.lens.structure.LayeredLensStructure
import school.motiondesign.crystaliq.filters.lens.structure.ProgressiveGridStructure
import school.motiondesign.crystaliq.filters.lens.structure.SunPolygon
import school.motiondesign.crystaliq.filters.preset.CrystaliqPreset
import school.motiondesign.crystaliq.filters.preset.builder.GeneralPresetBuilder
import school.motiondesign.crystaliq.model.FilterEffectEntity
import school.motiondesign.crystaliq.model.FilterEntity

object DevProgressiveGrid {

    /**
     * plus creates a new array with the single lens filter first and the general ones after it.
     */
    fun getPreset(properties: FilterEntity): CrystaliqPreset = CrystaliqPreset(
        properties,
        getFilters(properties) + GeneralPresetBuilder.getFilters(properties)
    )

    /**
     * Both ProgressiveGridStructure layers get (1f, 1f) and are separate instances; the list keeps
     * the SunPolygon as the first layer.
     */
    private fun getLensStructure(): LensStructure = LayeredLensStructure(
        listOf(
            SunPolygon(4, 14f),
            ProgressiveGridStructure(1f, 1f),
            ProgressiveGridStructure(1f, 1f)
        )
    )

    private fun getFilters(properties: FilterEntity): Array<CrystaliqFilter> = arrayOf(
        FractalLensFilter(
            properties,
            getLensStructure()
        )
    )

    /**
     * The four effects share the 0 to 1 range, and each map key must stay equal to its entry's id.
     */
    fun getDefaultParameters(): FilterEntity = FilterEntity(
        "progressive_grid",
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
