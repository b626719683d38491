/*
 * Checks FilterBuilder's two readers of channel arguments, its writer back to the channel, and
 * WatermarkType.valueOf. Both readers build the same FilterEntity from "filter"-prefixed keys. A
 * missing watermark falls back to NONE, and any other missing key gives null. The writer drops the
 * prefix, widens floats to doubles and lists the effects in order.
 */
package school.motiondesign.crystaliq.model

import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FilterBuilderTest {
    /**
     * The doubles here are read into the entity's floats; watermark 2 is the third WatermarkType,
     * which is IMAGE_MEDIUM.
     */
    private val arguments = mapOf<String, Any?>(
        "filterId" to "mercury", "filterCenterX" to 0.25, "filterCenterY" to 0.75, "filterZoom" to 1.5,
        "filterRotation" to -0.5, "filterEffects" to mapOf("blur" to 0.125), "watermark" to 2
    )
    /**
     * minZoom 0.6 and maxZoom 1.6 are not in the arguments; they match the mercury defaults
     * checked in PresetBuilderTest.
     */
    private val entity = FilterEntity(
        "mercury", 0.25f, 0.75f, 1.5f, -0.5f, mapOf("blur" to FilterEffectEntity("blur", 0.125f, 0f, 1f)),
        0.6f, 1.6f, WatermarkType.IMAGE_MEDIUM
    )

    @Test
    fun fromChannelAndFromChannelMapReadTheSameRules() {
        val readers = listOf<(Map<String, Any?>) -> FilterEntity?>(
            { FilterBuilder.fromChannel(MethodCall("setFilter", it)) },
            { FilterBuilder.fromChannelMap(it) }
        )
        for (read in readers) {
            assertEquals(entity, read(arguments))
            assertEquals(entity.copy(watermarkType = WatermarkType.NONE), read(arguments - "watermark"))
            // Every key except watermark is required; leaving any one out gives null.
            for (key in arguments.keys - "watermark") assertNull(key, read(arguments - key))
        }
    }

    @Test
    fun toChannelDropsThePrefixAndListsTheEffects() {
        // The aberration effect is added after blur and is listed second below.
        val filter = entity.copyWithEffect(FilterEffectEntity("aberration", 0.25f, 0.125f, 0.5f))
        assertEquals(
            mapOf(
                "id" to "mercury", "centerX" to 0.25, "centerY" to 0.75, "zoom" to 1.5,
                "minZoom" to 0.6f.toDouble(), "maxZoom" to 1.6f.toDouble(), "rotation" to -0.5,
                "effects" to listOf(
                    mapOf("id" to "blur", "value" to 0.125, "min" to 0.0, "max" to 1.0),
                    mapOf("id" to "aberration", "value" to 0.25, "min" to 0.125, "max" to 0.5)
                )
            ),
            FilterBuilder.toChannel(filter)
        )
    }

    @Test
    fun watermarkTypeFallsBackToNone() {
        // Values 0 to 6 map to the enum entries by position.
        assertEquals(WatermarkType.values().toList(), (0..6).map { WatermarkType.valueOf(it) })
        // Values outside that range, above or below, give NONE.
        assertEquals(listOf(WatermarkType.NONE, WatermarkType.NONE), listOf(7, -1).map { WatermarkType.valueOf(it) })
    }
}
