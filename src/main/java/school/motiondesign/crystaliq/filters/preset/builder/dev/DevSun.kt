/*
 * Assembles the "sun" preset and the default parameters it starts from. The preset is one fractal
 * lens filter built over a four-layer lens structure, followed by the shared general filters.
 * getPreset passes the same properties to the lens filter, to the general builder and to the
 * preset. A new lens structure is made on each call, so presets never share layer objects.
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

object DevSun {
    fun getPreset(properties: FilterEntity): CrystaliqPreset {
        return CrystaliqPreset(
            properties,
            getFilters(properties) + GeneralPresetBuilder.getFilters(properties)
        )
    }

    /**
     * Layers are listed in this order: a polygon, two identical ray layers, then a second polygon.
     * DevSun2 and DevSunOval extend this same sequence.
     */
    private fun getLensStructure(): LensStructure {
        return LayeredLensStructure(
            listOf<LensLayer>(
                SunPolygon(4, 14f),
                SunRays(15, 5f),
                SunRays(15, 5f),
                SunPolygon(15, 0.6f)
            )
        )
    }

    private fun getFilters(properties: FilterEntity): Array<CrystaliqFilter> = arrayOf(
        FractalLensFilter(properties, getLensStructure())
    )

    /**
     * Following the argument order FilterBuilder uses, this gives centre 0.5/0.5, zoom 1 and
     * rotation 0. Each effect is keyed by its own id.
     */
    fun getDefaultParameters() =
        FilterEntity("sun", 0.5f, 0.5f, 1f, 0f, mapOf(
            "displace" to FilterEffectEntity("displace", 0.3f, 0f, 1f),
            "parallax" to FilterEffectEntity("parallax", 0.5f, 0f, 1f),
            "blur" to FilterEffectEntity("blur", 0.1f, 0f, 1f),
            "aberration" to FilterEffectEntity("aberration", 0.1f, 0f, 1f)
        ), 0.6f, 1.6f)
}
