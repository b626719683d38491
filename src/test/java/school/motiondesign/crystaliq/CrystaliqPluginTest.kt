package school.motiondesign.crystaliq

import device.CodecShadow
import device.DemuxerShadow
import device.EglShadow
import device.MediaScannerShadow
import device.TextureLimitShadow
import device.VideoDecoderShadow
import examples.FlutterApp
import examples.FlutterApp.Companion.EXPORT
import examples.FlutterApp.Companion.EXPORT_EVENTS
import examples.FlutterApp.Companion.SURFACE
import examples.FlutterApp.Companion.SURFACE_EVENTS
import examples.FlutterApp.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import school.motiondesign.crystaliq.filters.PresetBuilder
import school.motiondesign.crystaliq.model.FilterBuilder

/** The presets, the app-open ad, attach and detach; and the handlers' argument errors. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CodecShadow::class, DemuxerShadow::class, EglShadow::class, EglShadow.Presentation::class,
    MediaScannerShadow::class, TextureLimitShadow::class, VideoDecoderShadow::class])
class CrystaliqPluginTest {
    private val app = FlutterApp().start()
    private val homeImage = mapOf("sourceType" to "SourceType.photo", "sourcePath" to "home/home_1.jpg", "outWidth" to 60,
        "outHeight" to 40, "watermark" to 0) + CROP + FILTER

    @Test
    fun presetsAreTheReleasePresetsInOrder() {
        val presets = app.ok("CrystaliqFilterPresetChannel", "getPresets") as List<*>
        assertEquals(listOf("ambo", "triniti", "signs", "grid", "roses", "four", "ares", "voice", "sirens", "banquet",
            "coliseum", "mercury", "ray", "compliment"), presets.map { (it as Map<*, *>)["id"] })
        assertEquals(FilterBuilder.toChannel(PresetBuilder.getAllPresetsParameters()[0]), presets[0])
    }

    @Test
    fun appOpenAdLoadsWhenEnabledAndShowsOnForeground() {
        fun logged(start: String) = ShadowLog.getLogsForTag("AppOpenManager").count { it.msg.startsWith(start) }
        app.ok(ADVERTS, "initAppOpenAdvert", mapOf("advertId" to "my-ad"))
        app.ok(ADVERTS, "setAppOpenAdvertEnabled", mapOf("enabled" to true))
        assertEquals("Missed argument 'enabled'", app.error(ADVERTS, "setAppOpenAdvertEnabled", emptyMap<String, Any>()))
        assertEquals(listOf(1, 0), listOf(logged("onAdLoaded: my-ad"), logged("onAdShowedFullScreenContent")))
        app.foreground()
        assertEquals(1, logged("onAdShowedFullScreenContent"))
        // The process lifecycle outlives the test: leave no enabled manager observing it.
        app.ok(ADVERTS, "setAppOpenAdvertEnabled", mapOf("enabled" to false))
    }

    @Test
    fun withoutActivitySharesFailAndAfterEngineDetachNoChannelAnswers() {
        app.plugin.onDetachedFromActivity()
        val noActivity = Reply("error", code = "Activity is null", message = "Activity is null")
        assertEquals(noActivity, app.call(EXPORT, "shareMessage", mapOf("message" to "Look")))
        assertEquals(noActivity, app.call(EXPORT, "shareImage", homeImage))
        assertEquals(emptyList<Any>(), app.started)
        app.plugin.onDetachedFromEngine(app.binding)
        for ((channel, method) in listOf(SURFACE to "init", EXPORT to "shareMessage", PLAYER to "init",
                "CrystaliqFilterPresetChannel" to "getPresets", VIDEO_CUT to "checkVideoAvailable", ADVERTS to "initAppOpenAdvert")) {
            assertEquals(channel, Reply("not implemented"), app.call(channel, method, emptyMap<String, Any>()))
        }
        listOf(SURFACE_EVENTS, EXPORT_EVENTS).forEach(app.dart::cancel)
        assertEquals(emptyMap<String, Any>(), app.events)
    }

    @Test
    fun handlersAnswerArgumentErrors() {
        assertEquals("Should provide texture size!!!", app.call(SURFACE, "init", mapOf("source" to "SourceType.photo"))!!.code)
        assertEquals("Should specify renderer id", app.error(SURFACE, "getPreview", emptyMap<String, Any>()))
        assertEquals("Renderer with id 5 is not initialised!!", app.error(SURFACE, "getPreview", mapOf("id" to 5)))
        val id = (app.ok(SURFACE, "init", mapOf("source" to "SourceType.photo", "width" to 40, "height" to 30)) as Long).toInt()
        assertEquals("Should provide sourceType and crop parameters!!",
            app.error(SURFACE, "setSource", mapOf("id" to id, "path" to "home/home_1.jpg", "loopVideo" to false)))
        app.ok(SURFACE, "setSource", mapOf("id" to id, "path" to "home/home_1.jpg", "loopVideo" to false) + CROP)
        assertEquals("Operation not supported: pausePlayback", app.error(SURFACE, "pausePlayback", mapOf("id" to id)))
        assertEquals("Should specify renderer id", app.error(PLAYER, "startPlayback", emptyMap<String, Any>()))
        assertEquals("videoId is null", app.error(VIDEO_CUT, "getVideoMetadata", emptyMap<String, Any>()))
        assertEquals("Not all parameters are provided!", app.error(EXPORT, "saveImage", homeImage - "outWidth"))
        for ((method, code) in listOf("saveAnimatedVideo" to "Save animation error", "saveVideo" to "SaveVideoError")) {
            app.ok(EXPORT, method, CROP + FILTER)
            assertEquals(Reply("error", code = code, message = "Not all parameters are provided!"), app.events[EXPORT_EVENTS]!!.last())
        }
    }
}
