/*
 * Builds the "sun_oval" preset on the DevSun2 pattern: a fractal lens filter over six layers,
 * followed by the general filters, with a new structure made on each call. It differs from DevSun2
 * in three places. The leading ray pair's third argument is 0.4, the final polygon uses 0.5, and
 * an extra 1.3f is passed to LayeredLensStructure after the layer list.
 */
package school.motiondesign.crystaliq.filters.preset.builder.dev

import school.motiondesign.crystaliq.filters.CrystaliqFilter
import school.motiondesign.crystaliq.filters.lens.FractalLensFilter
import school.motiondesign.crystaliq.filters.lens.LensStructure
import school.motiondesign.crystaliq.filters.lens.structure.LayeredLensStructure
import school.motiondesign.crystaliq.filters.lens.structure.LensLayer
import school.motiondesign.crystaliq.filters.lens.structure.SunPolygon
import school.motiondesign.crystaliq.filters.lens.structure.SunRays
import school.motiondesign.crystaliq.filters.preset.CrystaliqPreset
import school.motiondesign.crystaliq.filters.preset.builder.GeneralPresetBuilder
import school.motiondesign.crystaliq.model.FilterEffectEntity
import school.motiondesign.crystaliq.model.FilterEntity

object DevSunOval {
    fun getPreset(properties: FilterEntity): CrystaliqPreset {
        return CrystaliqPreset(
            properties,
            getFilters(properties) + GeneralPresetBuilder.getFilters(properties)
        )
    }

    /**
     * Layers are passed in this order. The trailing 1.3f is a second constructor argument that
     * DevSun and DevSun2 leave out.
     */
    private fun getLensStructure(): LensStructure {
        return LayeredLensStructure(
            listOf<LensLayer>(
                SunPolygon(4, 14f),
                SunRays(15, 5f, 0.4f),
                SunRays(15, 5f, 0.4f),
                SunRays(15, 0.8f),
                SunRays(15, 0.8f),
                SunPolygon(15, 0.5f)
            ),
            1.3f
        )
    }

    private fun getFilters(properties: FilterEntity): Array<CrystaliqFilter> = arrayOf(
        FractalLensFilter(properties, getLensStructure())
    )

    /**
     * Defaults match DevSun2 apart from the id "sun_oval".
     */
    fun getDefaultParameters() =
        FilterEntity("sun_oval", 0.5f, 0.5f, 1f, 0f, mapOf(
            "displace" to FilterEffectEntity("displace", 0.5f, 0f, 1f),
            "parallax" to FilterEffectEntity("parallax", 0.5f, 0f, 1f),
            "blur" to FilterEffectEntity("blur", 0.1f, 0f, 1f),
            "aberration" to FilterEffectEntity("aberration", 0.1f, 0f, 1f)
        )
        , 0.6f, 1.6f)
}
