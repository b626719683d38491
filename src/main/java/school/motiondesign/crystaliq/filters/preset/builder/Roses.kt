package school.motiondesign.crystaliq.filters.preset.builder

import school.motiondesign.crystaliq.filters.CrystaliqFilter
import school.motiondesign.crystaliq.filters.lens.FractalLensFilter
import school.motiondesign.crystaliq.filters.lens.LensStructure
import school.motiondesign.crystaliq.filters.lens.structure.LayeredLensStructure
import school.motiondesign.crystaliq.filters.lens.structure.ProgressiveGridStructure
import school.motiondesign.crystaliq.filters.lens.structure.SunPolygon
import school.motiondesign.crystaliq.filters.preset.CrystaliqPreset
import school.motiondesign.crystaliq.model.FilterEffectEntity
import school.motiondesign.crystaliq.model.FilterEntity

object Roses {
    /**
     * The lens filter comes first, followed by GeneralPresetBuilder's filters, joined with array
     * plus.
     */
    fun getPreset(properties: FilterEntity) =
        CrystaliqPreset(
            properties,
            getFilters(properties) +
                    GeneralPresetBuilder.getFilters(properties)
        )
    /**
     * Two identical ProgressiveGridStructure(1f, 1f) layers sit over the common SunPolygon(4, size
     * = 14f) base, so edit them together to keep the pair matched.
     */
    private fun getLensStructure(): LensStructure =
        LayeredLensStructure(
            listOf(
                SunPolygon(4, size = 14f),
                ProgressiveGridStructure(1f, 1f),
                ProgressiveGridStructure(1f, 1f)
            )
        )
    private fun getFilters(properties: FilterEntity): Array<CrystaliqFilter> =
        arrayOf(
            FractalLensFilter(properties, getLensStructure())
        )
    /**
     * Blur's range tops out at 0.5 here, not 1 as in most presets, and its 0.1 default stays
     * inside it. The positional map must follow rotation directly.
     */
    fun getDefaultParameters() = FilterEntity(
        id = "roses",
        centerX = 0.5050432f,
        centerY = 0.5075594f,
        zoom = 1.3994769f,
        rotation = -0.8216558f,
        mapOf(
            "displace" to FilterEffectEntity("displace", 0.17421603f, 0f, 1f),
            "parallax" to FilterEffectEntity("parallax", 0.041811846f, 0f, 0.5f),
            "blur" to FilterEffectEntity("blur", 0.1f, 0f, 0.5f),
            "aberration" to FilterEffectEntity("aberration", 0.1f, 0f, 0.5f)
        )
        ,maxZoom = 1.6f
        ,minZoom = 0.6f

    )
}
