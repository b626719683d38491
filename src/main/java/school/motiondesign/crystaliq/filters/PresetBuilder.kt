/*
 * Chooses the production preset builder for a FilterEntity by its id, appends a watermark step to
 * the result, and gathers default parameters for every listed preset. getPreset and
 * getAllPresetsParameters each match ids with their own when block, and both must be kept in step
 * with the presets list by hand. These ids are separate from DevPresetBuilder's even where the
 * strings coincide: "grid" maps to Grid here and to DevGrid there.
 */
package school.motiondesign.crystaliq.filters

import android.content.Context

import school.motiondesign.crystaliq.filters.preset.CrystaliqPreset
import school.motiondesign.crystaliq.filters.preset.builder.Ambo
import school.motiondesign.crystaliq.filters.preset.builder.Ares
import school.motiondesign.crystaliq.filters.preset.builder.Banquet
import school.motiondesign.crystaliq.filters.preset.builder.Coliseum
import school.motiondesign.crystaliq.filters.preset.builder.Compliment
import school.motiondesign.crystaliq.filters.preset.builder.Four
import school.motiondesign.crystaliq.filters.preset.builder.Grid
import school.motiondesign.crystaliq.filters.preset.builder.Mercury
import school.motiondesign.crystaliq.filters.preset.builder.Ray
import school.motiondesign.crystaliq.filters.preset.builder.Roses
import school.motiondesign.crystaliq.filters.preset.builder.Signs
import school.motiondesign.crystaliq.filters.preset.builder.Sirens
import school.motiondesign.crystaliq.filters.preset.builder.Triniti
import school.motiondesign.crystaliq.filters.preset.builder.Voice
import school.motiondesign.crystaliq.model.FilterEntity

object PresetBuilder {

    // available presets list
    private val presets = listOf(
            "ambo",
            "triniti",
            "signs",
            "grid",
            "roses",
            "four",
            "ares",
            "voice",
            "sirens",
            "banquet",
            "coliseum",
            "mercury",
            "ray",
            "compliment"
    )

    /**
     * The context defaults to null and is used only as the argument to addWatermarkFilter, which
     * every branch calls on its builder's preset. Callers receive whatever that call returns, so
     * for id "ray" the result is Ray.getPreset(entity).addWatermarkFilter(context).
     */
    fun getPreset(entity: FilterEntity, context: Context? = null): CrystaliqPreset {
        // Every id in presets needs a branch here too; an id such as "Ambo" with a capital letter
        // matches nothing and throws RuntimeException naming the id.
        return when(entity.id) {
            "ambo" -> Ambo.getPreset(entity).addWatermarkFilter(context)
            "triniti" -> Triniti.getPreset(entity).addWatermarkFilter(context)
            "signs" -> Signs.getPreset(entity).addWatermarkFilter(context)
            "grid" -> Grid.getPreset(entity).addWatermarkFilter(context)
            "roses" -> Roses.getPreset(entity).addWatermarkFilter(context)
            "four" -> Four.getPreset(entity).addWatermarkFilter(context)
            "ares" -> Ares.getPreset(entity).addWatermarkFilter(context)
            "voice" -> Voice.getPreset(entity).addWatermarkFilter(context)
            "sirens" -> Sirens.getPreset(entity).addWatermarkFilter(context)
            "banquet" -> Banquet.getPreset(entity).addWatermarkFilter(context)
            "coliseum" -> Coliseum.getPreset(entity).addWatermarkFilter(context)
            "mercury" -> Mercury.getPreset(entity).addWatermarkFilter(context)
            "ray" -> Ray.getPreset(entity).addWatermarkFilter(context)
            "compliment" -> Compliment.getPreset(entity).addWatermarkFilter(context)

            else -> throw RuntimeException("Can't find preset for id = ${entity.id}")
        }
    }

    /**
     * Returns one FilterEntity per entry of presets, in list order: fourteen entries, from Ambo's
     * defaults first to Compliment's last. No watermark or Context is involved, so these are
     * parameters only, not built presets.
     */
    fun getAllPresetsParameters(): List<FilterEntity> {
        // The else branch is reached only if an id is added to presets without a matching branch,
        // and then the whole call fails rather than skipping that id.
        return presets.map { id -> when(id) {
            "ambo" -> Ambo.getDefaultParameters()
            "triniti" -> Triniti.getDefaultParameters()
            "signs" -> Signs.getDefaultParameters()
            "grid" -> Grid.getDefaultParameters()
            "roses" -> Roses.getDefaultParameters()
            "four" -> Four.getDefaultParameters()
            "ares" -> Ares.getDefaultParameters()
            "voice" -> Voice.getDefaultParameters()
            "sirens" -> Sirens.getDefaultParameters()
            "banquet" -> Banquet.getDefaultParameters()
            "coliseum" -> Coliseum.getDefaultParameters()
            "mercury" -> Mercury.getDefaultParameters()
            "ray" -> Ray.getDefaultParameters()
            "compliment" -> Compliment.getDefaultParameters()

            else -> throw RuntimeException("Can't find preset for id = $id")
        } }
    }
}
