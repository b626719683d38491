/*
 * Ray builds a preset whose only own filter is a fractal lens over three layers: the shared
 * SunPolygon(4, size = 14f) base and a matched pair of SunRays(3, size = 6f). getPreset calls
 * getFilters, which calls getLensStructure, so each preset gets new filter and structure objects,
 * and the lens sits ahead of GeneralPresetBuilder's filters. getDefaultParameters supplies a
 * starting FilterEntity of the kind getPreset takes as properties.
 */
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

object Ray {
    /**
     * The preset's own lens filter goes first, and GeneralPresetBuilder's filters are concatenated
     * after it.
     */
    fun getPreset(properties: FilterEntity) =
        CrystaliqPreset(
            properties,
            getFilters(properties) +
                    GeneralPresetBuilder.getFilters(properties)
        )

    /**
     * This is rebuilt on every call and uses the default scale. The two identical SunRays(3)
     * layers follow the paired-layer pattern of the other presets.
     */
    private fun getLensStructure(): LensStructure =
        LayeredLensStructure(
            listOf(
                SunPolygon(4, size = 14f),
                SunRays(3, size = 6f),
                SunRays(3, size = 6f)
            )
        )

    /**
     * The same properties reach both this lens filter and, through getPreset,
     * GeneralPresetBuilder, so all of them read one FilterEntity.
     */
    private fun getFilters(properties: FilterEntity): Array<CrystaliqFilter> =
        arrayOf(
            FractalLensFilter(properties, getLensStructure())
        )

    /**
     * Defaults are neutral: center 0.5, 0.5, zoom 1 inside 0.6 to 1.6, and rotation 0. Each effect
     * default lies within its min and max, for example displace 0.3 in 0 to 1. The map is
     * positional after rotation and must keep that slot.
     */
    fun getDefaultParameters() = FilterEntity(
        id = "ray",
        centerX = 0.5f,
        centerY = 0.5f,
        zoom = 1f,
        rotation = 0f,
        mapOf(
            "displace" to FilterEffectEntity("displace", 0.3f, 0f, 1f),
            "parallax" to FilterEffectEntity("parallax", 0.041811846f, 0f, 0.5f),
            "blur" to FilterEffectEntity("blur", 0.2f, 0f, 1f),
            "aberration" to FilterEffectEntity("aberration", 0.1f, 0f, 0.5f)
        )
        ,maxZoom = 1.6f
        ,minZoom = 0.6f
    )
}
