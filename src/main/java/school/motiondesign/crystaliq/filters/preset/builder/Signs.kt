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

object Signs {
    /**
     * The lens filter comes first, then GeneralPresetBuilder's shared filters.
     */
    fun getPreset(properties: FilterEntity) =
        CrystaliqPreset(
            properties,
            getFilters(properties) +
                    GeneralPresetBuilder.getFilters(properties)
        )
    /**
     * Both GridStructure layers are identical: one row, 14 columns, cells 1f wide against
     * 14f high. Edit them together to keep the pair matched.
     */
    private fun getLensStructure(): LensStructure =
        LayeredLensStructure(
            listOf(
                SunPolygon(4, size = 14f),
                GridStructure(
                    rowsCount = 1,
                    columnCount = 14,
                    cellWidth = 1f,
                    cellHeight = 14f
                ),
                GridStructure(
                    rowsCount = 1,
                    columnCount = 14,
                    cellWidth = 1f,
                    cellHeight = 14f
                )
            )
        )
    private fun getFilters(properties: FilterEntity): Array<CrystaliqFilter> =
        arrayOf(
            FractalLensFilter(properties, getLensStructure())
        )
    /**
     * This preset has the smallest centerX default (about 0.119) and the largest displace default,
     * 0.5, still inside its 0 to 1 range. The map stays positional right after rotation.
     */
    fun getDefaultParameters() = FilterEntity(
        id = "signs",
        centerX = 0.11873199f,
        centerY = 0.35367173f,
        zoom = 0.6f,
        rotation = -0.38737273f,
        mapOf(
            "displace" to FilterEffectEntity("displace", 0.5f, 0f, 1f),
            "parallax" to FilterEffectEntity("parallax", 0.041811846f, 0f, 0.5f),
            "blur" to FilterEffectEntity("blur", 0.22473867f, 0f, 1f),
            "aberration" to FilterEffectEntity("aberration", 0.1f, 0f, 0.5f)
        )
        ,maxZoom = 1.6f
        ,minZoom = 0.6f

    )
}
