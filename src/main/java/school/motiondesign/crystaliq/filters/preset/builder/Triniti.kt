/*
 * Triniti builds a fractal-lens preset that layers two identical progressive grids over the shared
 * SunPolygon(4, size = 14f) base. getPreset calls getFilters, which calls getLensStructure, so
 * each call builds new filter and structure objects, and it lists the lens ahead of
 * GeneralPresetBuilder's filters. getDefaultParameters supplies the starting FilterEntity, and its
 * displace range is the only one in these presets that stops below 1.
 */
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

object Triniti {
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
     * Each ProgressiveGridStructure has one row step and the symmetric column steps
     * 6, 1, 6. These sum to 13 against the second argument of 14f. Both layers are identical and
     * should change together.
     */
    private fun getLensStructure(): LensStructure =
        LayeredLensStructure(
            listOf(
                SunPolygon(4, size = 14f),
                ProgressiveGridStructure(
                    1f,
                    14f,
                    rowSteps = listOf(1f),
                    columnSteps = listOf(6f, 1f, 6f)
                ),
                ProgressiveGridStructure(
                    1f,
                    14f,
                    rowSteps = listOf(1f),
                    columnSteps = listOf(6f, 1f, 6f)
                )
            )
        )
    /**
     * The one-element array holds only the lens. Its properties are the same FilterEntity that
     * getPreset also hands to GeneralPresetBuilder.
     */
    private fun getFilters(properties: FilterEntity): Array<CrystaliqFilter> =
        arrayOf(
            FractalLensFilter(properties, getLensStructure())
        )
    /**
     * Displace runs from 0 to 0.3 and defaults to 0.15, the middle of its range. Blur runs from 0
     * to 0.5 and defaults to 0.25, also the middle. Its aberration default of 0.114982575 is the
     * only one in these presets above 0.1. Zoom 1 lies between minZoom 0.6 and maxZoom 1.6. The
     * map is positional, so it must stay right after rotation.
     */
    fun getDefaultParameters() = FilterEntity(
        id = "triniti",
        centerX = 0.5f,
        centerY = 0.5f,
        zoom = 1f,
        rotation = -0.18085381f,
        mapOf(
            "displace" to FilterEffectEntity("displace", 0.15f, 0f, 0.3f),
            "parallax" to FilterEffectEntity("parallax", 0.041811846f, 0f, 0.5f),
            "blur" to FilterEffectEntity("blur", 0.25f, 0f, 0.5f),
            "aberration" to FilterEffectEntity("aberration", 0.114982575f, 0f, 0.5f)
        )
        ,maxZoom = 1.6f
        ,minZoom = 0.6f
    )
}
