/*
 * Builds the "sun2" preset the same way as DevSun: its own fractal lens filter first, then the
 * general filters, with a new lens structure on each call. The structure grows to six layers. The
 * two leading ray layers take an extra third argument, two more ray layers with a smaller second
 * value follow, and the closing polygon uses 0.4 instead of 0.6.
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

object DevSun2 {
    /**
     * The lens filter stays ahead of the general filters because array concatenation keeps the
     * left operand's elements first.
     */
    fun getPreset(properties: FilterEntity): CrystaliqPreset {
        return CrystaliqPreset(
            properties,
            getFilters(properties) + GeneralPresetBuilder.getFilters(properties)
        )
    }

    private fun getLensStructure(): LensStructure {
        return LayeredLensStructure(
            listOf<LensLayer>(
                SunPolygon(4, 14f),
                SunRays(15, 5f, 0.5f),
                SunRays(15, 5f, 0.5f),
                SunRays(15, 0.8f),
                SunRays(15, 0.8f),
                SunPolygon(15, 0.4f)
            )
        )
    }

    private fun getFilters(properties: FilterEntity): Array<CrystaliqFilter> = arrayOf(
        FractalLensFilter(properties, getLensStructure())
    )

    /**
     * These defaults match DevSun except for the id and a displace value of 0.5 rather than 0.3.
     */
    fun getDefaultParameters() =
        FilterEntity("sun2", 0.5f, 0.5f, 1f, 0f,  mapOf(
            "displace" to FilterEffectEntity("displace", 0.5f, 0f, 1f),
            "parallax" to FilterEffectEntity("parallax", 0.5f, 0f, 1f),
            "blur" to FilterEffectEntity("blur", 0.1f, 0f, 1f),
            "aberration" to FilterEffectEntity("aberration", 0.1f, 0f, 1f)
        ), 0.6f, 1.6f)
}
