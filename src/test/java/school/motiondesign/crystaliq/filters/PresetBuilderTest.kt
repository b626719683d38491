/*
 * Checks that PresetBuilder and DevPresetBuilder list their presets' parameters in a fixed id
 * order. Each entity resolves to a preset with that id, made of a FractalLensFilter followed by a
 * ChromaticAberrationFilter. Unknown ids throw, and each builder rejects the other's presets. A
 * WatermarkFilter is added as a third filter only when the entity has a watermark type and a
 * context is given.
 */
package school.motiondesign.crystaliq.filters

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import school.motiondesign.crystaliq.filters.lens.FractalLensFilter
import school.motiondesign.crystaliq.filters.preset.CrystaliqPreset
import school.motiondesign.crystaliq.model.FilterEntity
import school.motiondesign.crystaliq.model.WatermarkType

@RunWith(RobolectricTestRunner::class)
class PresetBuilderTest {

    /**
     * Checks the id order, then that each entity resolves to its own id with exactly two filters
     * in lens-then-aberration order, and that a copy renamed "unknown" throws RuntimeException.
     */
    private fun assertResolves(ids: List<String>, all: List<FilterEntity>, get: (FilterEntity) -> CrystaliqPreset) {
        assertEquals(ids, all.map { it.id })
        for (entity in all) {
            val preset = get(entity)
            assertEquals(entity.id, preset.properties.id)
            assertEquals(2, preset.preset.size)
            assertTrue(entity.id, preset.preset[0] is FractalLensFilter)
            assertTrue(entity.id, preset.preset[1] is ChromaticAberrationFilter)
        }
        assertThrows(RuntimeException::class.java) { get(all[0].copy(id = "unknown")) }
    }

    @Test
    fun everyIdResolvesInOrderAndAnUnknownIdThrows() {
        val release = PresetBuilder.getAllPresetsParameters()
        assertResolves(
            listOf("ambo", "triniti", "signs", "grid", "roses", "four", "ares", "voice", "sirens", "banquet",
                "coliseum", "mercury", "ray", "compliment"),
            release
        ) { PresetBuilder.getPreset(it) }
        assertResolves(
            listOf("linear", "grid", "progressive_grid", "square_rays", "square2_rays", "diamond", "diamond2",
                "sun", "sun2", "sun_oval", "rays"),
            DevPresetBuilder.getAllPresetsParameters()
        ) { DevPresetBuilder.getPreset(it) }
        // The dev builder does not know the release list's first preset, ambo, and throws.
        assertThrows(RuntimeException::class.java) { DevPresetBuilder.getPreset(release[0]) }
        // Defaults are declared by position: id, centerX, centerY, zoom, rotation, effects, minZoom, maxZoom.
        val mercury = release[11]
        // The floats are compared exactly, so these literals must match the declared defaults.
        assertEquals(
            listOf(0.49783862f, 0.39092872f, 1.125727f, 0.102334015f, 0.6f, 1.6f),
            listOf(mercury.centerX, mercury.centerY, mercury.zoom, mercury.rotation, mercury.minZoom, mercury.maxZoom)
        )
    }

    @Test
    fun watermarkFilterNeedsATypeAndAContext() {
        val context = RuntimeEnvironment.getApplication()
        val plain = PresetBuilder.getAllPresetsParameters()[0]
        val marked = plain.copy(watermarkType = WatermarkType.VIDEO_SMALL)
        // A context alone adds nothing when the type is NONE.
        assertEquals(2, PresetBuilder.getPreset(plain, context).preset.size)
        // A watermark type without a context also stays at two filters.
        assertEquals(2, PresetBuilder.getPreset(marked).preset.size)
        val filters = PresetBuilder.getPreset(marked, context).preset
        assertEquals(3, filters.size)
        assertTrue(filters[2] is WatermarkFilter)
    }
}
