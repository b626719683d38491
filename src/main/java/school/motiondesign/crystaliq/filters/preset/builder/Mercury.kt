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

object Mercury {
    /**
     * The lens filter comes first and GeneralPresetBuilder's shared filters are appended after it,
     * so the array order is lens first, then the general ones.
     */
    fun getPreset(properties: FilterEntity) =
        CrystaliqPreset(
            properties,
            getFilters(properties) +
            GeneralPresetBuilder.getFilters(properties)
        )
    /**
     * A new structure is built on every call. Layers are listed in order on the SunPolygon(4, size
     * = 14f) base that every preset here starts with. Only Mercury passes scale, set to 1.3f.
     */
    private fun getLensStructure(): LensStructure =
        LayeredLensStructure(
            listOf(
                SunPolygon(4, size = 14f),
                SunRays(15, displaceFactor = 0.4f, size = 6f),
                SunRays(15, displaceFactor = 0.4f, size = 6f),
                SunRays(15, size = 0.8f),
                SunRays(15, size = 0.8f),
                SunPolygon(15, size = 0.6f)
            ), scale = 1.3f
        )
    private fun getFilters(properties: FilterEntity): Array<CrystaliqFilter> =
        arrayOf(
            FractalLensFilter(properties, getLensStructure())
        )
    /**
     * The map is passed by position right after the named rotation, so it must stay in that slot.
     * Each key matches the name given to its FilterEffectEntity.
     */
    fun getDefaultParameters() = FilterEntity(
        id = "mercury",
        centerX = 0.49783862f,
        centerY = 0.39092872f,
        zoom = 1.125727f,
        rotation = 0.102334015f,
        mapOf(
            "displace" to FilterEffectEntity("displace", 0.19860627f, 0f, 1f),
            "parallax" to FilterEffectEntity("parallax", 0.041811846f, 0f, 0.5f),
            "blur" to FilterEffectEntity("blur", 0.19163764f, 0f, 1f),
            "aberration" to FilterEffectEntity("aberration", 0.1f, 0f, 0.5f)
            )
    ,maxZoom = 1.6f
    ,minZoom = 0.6f
    )
}
