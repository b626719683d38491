package school.motiondesign.crystaliq.filters.preset.builder

import school.motiondesign.crystaliq.filters.CrystaliqFilter
import school.motiondesign.crystaliq.filters.lens.FractalLensFilter
import school.motiondesign.crystaliq.filters.lens.LensStructure
import school.motiondesign.crystaliq.filters.lens.structure.LayeredLensStructure
import school.motiondesign.crystaliq.filters.lens.structure.SunPolygon
import school.motiondesign.crystaliq.filters.lens.structure.SunRays
import school.motiondesign.crystaliq.filters.preset.CrystaliqPreset
import school.motiondesign.crystaliq.model.FilterEffectEntity
import school.motiondesign.crystaliq.model.FilterEntity

object Sirens {
    /**
     * The lens filter comes first, and GeneralPresetBuilder's filters are appended after it.
     */
    fun getPreset(properties: FilterEntity) =
        CrystaliqPreset(
            properties,
            getFilters(properties) +
                    GeneralPresetBuilder.getFilters(properties)
        )
    /**
     * This has the same shape as Mercury with 5 in place of 15 and no scale. Two SunRays(5)
     * have displaceFactor 0.5 and size 6, and two have size 0.8 at the default displaceFactor.
     * SunPolygon(5, size = 0.6f) comes last.
     */
    private fun getLensStructure(): LensStructure =
        LayeredLensStructure(
            listOf(
                SunPolygon(4, size = 14f),
                SunRays(5, displaceFactor = 0.5f, size = 6f),
                SunRays(5, displaceFactor = 0.5f, size = 6f),
                SunRays(5, size = 0.8f),
                SunRays(5, size = 0.8f),
                SunPolygon(5, size = 0.6f)
            )
        )
    private fun getFilters(properties: FilterEntity): Array<CrystaliqFilter> =
        arrayOf(
            FractalLensFilter(properties, getLensStructure())
        )
    /**
     * Blur ranges from 0 to 0.8 here, with a 0.1 default. The other ranges match Mercury's.
     */
    fun getDefaultParameters() = FilterEntity(
        id = "sirens",
        centerX = 0.592219f,
        centerY = 0.5307775f,
        zoom = 1.4802969f,
        rotation = 0.18688157f,
        mapOf(
            "displace" to FilterEffectEntity("displace", 0.3f, 0f, 1f),
            "parallax" to FilterEffectEntity("parallax", 0.041811846f, 0f, 0.5f),
            "blur" to FilterEffectEntity("blur", 0.1f, 0f, 0.8f),
            "aberration" to FilterEffectEntity("aberration", 0.1f, 0f, 0.5f)
        )
        ,maxZoom = 1.6f
        ,minZoom = 0.6f
    )
}
