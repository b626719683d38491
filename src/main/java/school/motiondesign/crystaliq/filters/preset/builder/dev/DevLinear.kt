/*
 * Builds the "linear" preset: getPreset joins the given FilterEntity with a FractalLensFilter over
 * a SunPolygon followed by two GridStructure layers, then appends GeneralPresetBuilder's filters
 * for the same entity. getDefaultParameters offers a starting entity with displace at 0.5. Each
 * call constructs new objects.
 */
package school.motiondesign.crystaliq.filters.preset.builder.dev

import school.motiondesign.crystaliq.filters.CrystaliqFilter
import school.motiondesign.crystaliq.filters.lens.FractalLensFilter
import school.motiondesign.crystaliq.filters.lens.LensStructure
import school.motiondesign.crystaliq.filters.lens.structure.GridStructure
import school.motiondesign.crystaliq.filters.lens.structure.LayeredLensStructure
import school.motiondesign.crystaliq.filters.lens.structure.SunPolygon
import school.motiondesign.crystaliq.filters.preset.CrystaliqPreset
import school.motiondesign.crystaliq.filters.preset.builder.GeneralPresetBuilder
import school.motiondesign.crystaliq.model.FilterEffectEntity
import school.motiondesign.crystaliq.model.FilterEntity

object DevLinear {

    fun getPreset(properties: FilterEntity): CrystaliqPreset = CrystaliqPreset(
        properties,
        getFilters(properties) + GeneralPresetBuilder.getFilters(properties)
    )

    /**
     * Both GridStructure layers take (1, 14, 1f, 14f) and are distinct instances with equal
     * arguments; listOf keeps the SunPolygon ahead of them.
     */
    private fun getLensStructure(): LensStructure = LayeredLensStructure(
        listOf(
            SunPolygon(4, 14f),
            GridStructure(1, 14, 1f, 14f),
            GridStructure(1, 14, 1f, 14f)
        )
    )

    /**
     * Returns a one-element array holding the lens filter built from this entity.
     */
    private fun getFilters(properties: FilterEntity): Array<CrystaliqFilter> = arrayOf(
        FractalLensFilter(
            properties,
            getLensStructure()
        )
    )

    /**
     * Keys duplicate each entry's id, so a rename must touch both; all defaults sit inside their 0
     * to 1 ranges.
     */
    fun getDefaultParameters(): FilterEntity = FilterEntity(
        "linear",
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
