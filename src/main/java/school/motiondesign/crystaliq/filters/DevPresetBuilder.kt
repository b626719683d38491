/*
 * Routes a FilterEntity to one of the development preset builders by its id string, and lists
 * every id's default parameters in a fixed order. The same ids appear in three places: the presets
 * list and both when blocks, so a new preset must be added to all three. An id missing from a when
 * block makes that call throw. Unlike PresetBuilder, nothing here takes a Context or adds a
 * watermark step.
 */
package school.motiondesign.crystaliq.filters

import school.motiondesign.crystaliq.filters.preset.CrystaliqPreset
import school.motiondesign.crystaliq.filters.preset.builder.dev.DevDiamond
import school.motiondesign.crystaliq.filters.preset.builder.dev.DevDiamond2
import school.motiondesign.crystaliq.filters.preset.builder.dev.DevGrid
import school.motiondesign.crystaliq.filters.preset.builder.dev.DevLinear
import school.motiondesign.crystaliq.filters.preset.builder.dev.DevProgressiveGrid
import school.motiondesign.crystaliq.filters.preset.builder.dev.DevRays
import school.motiondesign.crystaliq.filters.preset.builder.dev.DevSquare2Rays
import school.motiondesign.crystaliq.filters.preset.builder.dev.DevSquareRays
import school.motiondesign.crystaliq.filters.preset.builder.dev.DevSun
import school.motiondesign.crystaliq.filters.preset.builder.dev.DevSun2
import school.motiondesign.crystaliq.filters.preset.builder.dev.DevSunOval
import school.motiondesign.crystaliq.model.FilterEntity

object DevPresetBuilder {

    /**
     * Sets which ids getAllPresetsParameters returns and in what order; an id listed here but not
     * handled below makes that whole call throw.
     */
    private val presets = listOf(
            "linear",
            "grid",
            "progressive_grid",
            "square_rays",
            "square2_rays",
            "diamond",
            "diamond2",
            "sun",
            "sun2",
            "sun_oval",
            "rays"
    )

    /**
     * Only entity.id chooses the builder, but the whole entity is handed to it, so for id "sun2"
     * the result is DevSun2.getPreset(entity). Any other id, including one that differs only in
     * case, throws RuntimeException.
     */
    fun getPreset(entity: FilterEntity): CrystaliqPreset {
        return when(entity.id) {
            "linear" -> DevLinear.getPreset(entity)

            "grid" -> DevGrid.getPreset(entity)
            "progressive_grid" -> DevProgressiveGrid.getPreset(entity)

            "square_rays" -> DevSquareRays.getPreset(entity)
            "square2_rays" -> DevSquare2Rays.getPreset(entity)

            "diamond" -> DevDiamond.getPreset(entity)
            "diamond2" -> DevDiamond2.getPreset(entity)
            "sun" -> DevSun.getPreset(entity)
            "sun2" -> DevSun2.getPreset(entity)
            "sun_oval" -> DevSunOval.getPreset(entity)

            "rays" -> DevRays.getPreset(entity)

            else -> throw RuntimeException("Can't find preset for id = ${entity.id}")
        }
    }

    fun getAllPresetsParameters(): List<FilterEntity> {
        // Builds a new list on each call, one entry per id in presets: eleven entries, the first
        // from DevLinear and the last from DevRays.
        return presets.map { id -> when(id) {
            "linear" -> DevLinear.getDefaultParameters()

            "grid" -> DevGrid.getDefaultParameters()
            "progressive_grid" -> DevProgressiveGrid.getDefaultParameters()

            "square_rays" -> DevSquareRays.getDefaultParameters()
            "square2_rays" -> DevSquare2Rays.getDefaultParameters()

            "diamond" -> DevDiamond.getDefaultParameters()
            "diamond2" -> DevDiamond2.getDefaultParameters()
            "sun" -> DevSun.getDefaultParameters()
            "sun2" -> DevSun2.getDefaultParameters()
            "sun_oval" -> DevSunOval.getDefaultParameters()

            "rays" -> DevRays.getDefaultParameters()

            else -> throw RuntimeException("Can't find preset for id = $id")
        } }
    }
}
