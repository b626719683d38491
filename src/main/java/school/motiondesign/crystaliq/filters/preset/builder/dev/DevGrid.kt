/*
 * Builds the "grid" preset: getPreset combines the given FilterEntity with a FractalLensFilter
 * over a three-layer LayeredLensStructure, a SunPolygon followed by two GridStructure layers, then
 * appends GeneralPresetBuilder's filters for the same entity. getDefaultParameters returns a
 * matching starting entity named "grid". No state is held between calls.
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

object DevGrid {

    /**
     * The lens filter comes first in the resulting array because it is the left operand of plus.
     */
    fun getPreset(properties: FilterEntity): CrystaliqPreset = CrystaliqPreset(
        properties,
        getFilters(properties) + GeneralPresetBuilder.getFilters(properties)
    )

    /**
     * Both GridStructure layers get identical arguments (14, 14, 0.8f, 0.8f) yet are separate
     * instances; deleting one changes the layer count from three to two.
     */
    private fun getLensStructure(): LensStructure = LayeredLensStructure(
        listOf(
            SunPolygon(4, 14f),
            GridStructure(14, 14, 0.8f, 0.8f),
            GridStructure(14, 14, 0.8f, 0.8f)
        )
    )

    private fun getFilters(properties: FilterEntity): Array<CrystaliqFilter> = arrayOf(
        FractalLensFilter(
            properties,
            getLensStructure()
        )
    )

    /**
     * Displace defaults to 0.3; each effect's key equals its id and its value stays within min 0
     * and max 1.
     */
    fun getDefaultParameters(): FilterEntity = FilterEntity(
        "grid",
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
