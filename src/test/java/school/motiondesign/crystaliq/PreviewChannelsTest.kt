/*
 * Drives the surface and player method channels of a started FlutterApp, with the listed shadows
 * standing in for codecs, demuxer, EGL, media scanner, texture limit and video decoder. Each test
 * makes a texture with "init", binds a source with "setSource", then calls filter, preview and
 * playback methods. It checks the replies, the strings sent on SURFACE_EVENTS and tagged log
 * lines. Device.addPhoto and Device.addVideo register library media under ids that later serve as
 * paths, while "home/..." paths name bundled images. Calls made with send are answered later, so
 * tests poll with idleUntil or idle before reading their replies.
 */
package school.motiondesign.crystaliq

import android.os.Environment
import device.CodecShadow
import device.DemuxerShadow
import device.Device
import device.EglShadow
import device.MediaScannerShadow
import device.TextureLimitShadow
import device.VideoDecoderShadow
import examples.FlutterApp
import examples.FlutterApp.Companion.SURFACE
import examples.FlutterApp.Companion.SURFACE_EVENTS
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** Photo and video previews in a texture, and the video player. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CodecShadow::class, DemuxerShadow::class, EglShadow::class, EglShadow.Presentation::class,
    MediaScannerShadow::class, TextureLimitShadow::class, VideoDecoderShadow::class])
class PreviewChannelsTest {
    /**
     * Started when the test instance is built, so every test method works on its own app.
     */
    private val app = FlutterApp().start()
    /**
     * Root under which the Device media files are placed.
     */
    private val storage = Environment.getExternalStorageDirectory()

    /**
     * Empty until the surface event channel has sent anything; every event value is read as a
     * String.
     */
    private fun surfaceEvents() = app.events[SURFACE_EVENTS].orEmpty().map { it.value as String }

    /** A new texture of the source type and size, answering its id. */
    private fun texture(channel: String, source: String, width: Int = 400, height: Int = 300) =
        (app.ok(channel, "init", mapOf("source" to "SourceType.$source", "width" to width, "height" to height)) as Long).toInt()

    /** A renderer of the source type on a new texture of the size, answering its id. */
    private fun renderer(channel: String, source: String, path: String, width: Int = 400, height: Int = 300): Int {
        // The id comes back from "init" as a Long and is narrowed to Int for later argument maps.
        val id = texture(channel, source, width, height)
        // CROP is added last, so its keys join id, path and loopVideo; the video never loops in
        // these tests.
        app.ok(channel, "setSource", mapOf("id" to id, "path" to path, "loopVideo" to false) + CROP)
        return id
    }

    @Test
    fun photoPreviewRendersTheFilteredPhotoAtTheTextureSize() {
        // Registered under "11", so path "11" resolves to this 1200×800 library photo.
        Device.addPhoto("11", File(storage, "Pictures/p11.jpg"), 1200, 800)
        val id = renderer(SURFACE, "photo", "11")
        // Rebinding the same id to a bundled image replaces the source; the preview still comes
        // out at 400×300, the texture size, not the photo's 1200×800.
        app.ok(SURFACE, "setSource", mapOf("id" to id, "path" to "home/home_12.jpg", "loopVideo" to false) + CROP)
        // The id pair is added after FILTER, so it wins if FILTER holds an id key.
        for (method in listOf("setFilter", "updateFilter", "clearFilter")) app.ok(SURFACE, method, FILTER + ("id" to id))
        val preview = app.ok(SURFACE, "getPreview", mapOf("id" to id)) as Map<*, *>
        assertEquals(listOf("PNG", 400, 300), image(preview["image"] as ByteArray))
        app.ok(SURFACE, "dispose", mapOf("id" to id))
    }

    @Test
    fun eachTextureKeepsItsOwnTypeAndSizeAndEveryCallIsAnswered() {
        // Default size 400×300; the video texture beside it is 320×180 and never gets a source.
        val photo = texture(SURFACE, "photo")
        texture(SURFACE, "video", 320, 180)
        app.ok(SURFACE, "setSource", mapOf("id" to photo, "path" to "home/home_1.jpg", "loopVideo" to false) + CROP)
        // Calls that come while one runs wait their turn and are all answered.
        val previews = List(5) { app.send(SURFACE, "getPreview", mapOf("id" to photo)) }
        // Waits until each of the five reply lists holds its answer.
        assertTrue(app.idleUntil { previews.all { it.isNotEmpty() } })
        // Each reply's value is a map whose "image" bytes decode as a 400×300 PNG.
        assertEquals(List(5) { listOf("PNG", 400, 300) }, previews.map { image((it.single().value as Map<*, *>)["image"] as ByteArray) })
        // An unknown filterId is answered as an error carrying this message, not as a success.
        assertEquals("Can't find preset for id = unknown",
            app.error(SURFACE, "setFilter", FILTER + mapOf("id" to photo, "filterId" to "unknown")))
    }

    @Test
    fun photoFilterUpdatesThatComeWhileTheWorkerIsBusyReachTheirOwnRenderer() {
        // Two renderers of the same image at 1000×1000, each on its own texture.
        val ids = List(2) { renderer(SURFACE, "photo", "home/home_1.jpg", 1000, 1000) }
        ids.forEach { app.ok(SURFACE, "setFilter", FILTER + ("id" to it)) }
        // Sent without waiting, so the worker is busy with this preview; the 20 ms sleep gives it
        // time to start before the updates are queued.
        val preview = app.send(SURFACE, "getPreview", mapOf("id" to ids[0]))
        Thread.sleep(20)
        // Renderer 0 gets centerX 0.25 and renderer 1 gets 0.25 + 0.5 = 0.75.
        ids.forEachIndexed { i, id -> app.send(SURFACE, "updateFilter", FILTER + mapOf("id" to id, "filterCenterX" to 0.25 + i * 0.5)) }
        assertTrue(app.idleUntil { preview.isNotEmpty() })
        // The extra 100 ms lets the queued updates run after the preview is answered.
        app.idle(100)
        ShadowLog.clear()
        // Each setFilter logs the entity it replaces, so the logged old centerX shows which update
        // reached which renderer: 0.25 for the first, 0.75 for the second.
        ids.forEach { app.ok(SURFACE, "setFilter", FILTER + ("id" to it)) }
        assertEquals(listOf("0.25", "0.75"), ShadowLog.getLogsForTag("ImageRenderer").map {
            it.msg.substringAfter("old = FilterEntity(id=ambo, centerX=").substringBefore(",")
        })
    }

    @Test
    fun photoPlaybackSendsProgressEvery33MsUntilStopped() {
        val id = renderer(SURFACE, "photo", "home/home_3.jpg")
        app.ok(SURFACE, "startPlayback", mapOf("id" to id))
        // Waits for at least two progress ticks before the restart.
        assertTrue(app.idleUntil { surfaceEvents().size >= 2 })
        // A second start replaces the first one's ticks, so the stop ends them all.
        app.ok(SURFACE, "startPlayback", mapOf("id" to id))
        app.ok(SURFACE, "stopPlayback", mapOf("id" to id))
        // 50 ms lets ticks already under way land; after that the count must stay the same through
        // 150 more ms, several 33 ms periods.
        app.idle(50)
        val count = surfaceEvents().size
        app.idle(150)
        assertEquals(count, surfaceEvents().size)
        // The first field steps by 33 per tick, starting at 33.
        assertEquals(listOf("progress_update: 33|0", "progress_update: 66|0"), surfaceEvents().take(2))
    }

    @Test
    fun videoPreviewPlaysThroughExoPlayerAndShowsFrames() {
        // Video "21" is 1000 ms long at 640×360, the values VideoCutChannelTest reads back as its
        // metadata.
        Device.addVideo("21", File(storage, "Movies/v21.mp4"), 1000, 640, 360, 0, false)
        val id = renderer(SURFACE, "video", "21")
        // One map carries the id and a position of 200 for every call below.
        val arguments = mapOf("id" to id, "position" to 200)
        app.ok(SURFACE, "setFilter", FILTER + arguments)
        app.ok(SURFACE, "startPlayback", arguments)
        assertTrue(app.idleUntil { surfaceEvents().any { it.startsWith("progress_update: ") } })
        for (method in listOf("pausePlayback", "resumePlayback", "showFrame", "stopPlayback")) app.ok(SURFACE, method, arguments)
        // Unlike showFrame, showFilteredFrame also needs the filter arguments.
        app.ok(SURFACE, "showFilteredFrame", FILTER + arguments)
        // A filter set on a frame shown while paused is drawn, with no exception on any thread.
        val thrown = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects exceptions from any thread; the old handler is restored before the asserts, so
        // a failure does not leave this one installed.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> thrown += e }
        app.ok(SURFACE, "showFrame", arguments)
        app.idle(100)
        ShadowLog.clear()
        app.ok(SURFACE, "setFilter", FILTER + arguments + ("filterId" to "mercury"))
        // Polls until the GPU video renderer logs the redraw for the new mercury filter.
        val redrawn = app.idleUntil { ShadowLog.getLogsForTag("GPUVideoRenderer").any { it.msg == "setFilter: redraw" } }
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertTrue(redrawn)
        assertEquals(emptyList<Throwable>(), thrown)
        app.ok(SURFACE, "dispose", arguments)
    }

    @Test
    fun videoFilterParametersStoredDuringPlaybackStayWithTheirPreset() {
        // 5000 ms long, so playback keeps sending progress through the whole test.
        Device.addVideo("23", File(storage, "Movies/v23.mp4"), 5000, 640, 360, 0, false)
        val id = mapOf("id" to renderer(SURFACE, "video", "23"))
        // Counts only lines logged since the last ShadowLog.clear().
        fun applied() = ShadowLog.getLogsForTag("VideoRenderer").count { it.msg.startsWith("applyFilterParams") }
        app.ok(SURFACE, "setFilter", FILTER + id)
        app.ok(SURFACE, "startPlayback", id)
        assertTrue(app.idleUntil { surfaceEvents().isNotEmpty() })
        // Stored while playing, they are applied on each frame until a filter of another preset is set.
        app.ok(SURFACE, "updateFilter", FILTER + id + ("filterCenterX" to 0.25))
        assertTrue(app.idleUntil { applied() > 0 })
        // Switching to the triniti preset drops the stored parameters.
        app.ok(SURFACE, "setFilter", FILTER + id + ("filterId" to "triniti"))
        ShadowLog.clear()
        val events = surfaceEvents().size
        // More than two further progress events must pass with no applyFilterParams line.
        assertTrue(app.idleUntil { surfaceEvents().size > events + 2 })
        assertEquals(0, applied())
    }

    @Test
    fun aVideoFilterUpdateBeforeThePlayerIsMadeIsTaken() {
        Device.addVideo("21", File(storage, "Movies/v21.mp4"), 1000, 640, 360, 0, false)
        val id = texture(SURFACE, "video")
        // Sent without waiting; its reply only arrives once the player is made.
        val source = app.send(SURFACE, "setSource", mapOf("id" to id, "path" to "21", "loopVideo" to false) + CROP)
        // The main looper does not run here, so the renderer is registered before its player is made.
        var update = app.send(SURFACE, "updateFilter", FILTER + ("id" to id))
        // Retries every 5 ms while the renderer is not yet registered; any other reply ends the
        // loop.
        while (update.single().message == "Renderer with id $id is not initialised!!") {
            Thread.sleep(5)
            update = app.send(SURFACE, "updateFilter", FILTER + ("id" to id))
        }
        assertEquals(FlutterApp.Reply("success"), update.single())
        // The setSource call sent first is still answered.
        assertTrue(app.idleUntil { source.isNotEmpty() })
    }

    @Test
    fun videoPlayerPlaysTheLibraryVideo() {
        Device.addVideo("21", File(storage, "Movies/v21.mp4"), 1000, 640, 360, 0, false)
        val id = mapOf("id" to renderer(PLAYER, "video", "21"))
        app.ok(PLAYER, "startPlayback", id)
        // The player channel handler logs the renderer's progress lines under its own tag.
        assertTrue(app.idleUntil {
            ShadowLog.getLogsForTag("VideoPlayerChannelHandler").any { it.msg.startsWith("VideoRenderer: progress_update: ") }
        })
        app.ok(PLAYER, "stopPlayback", id)
        app.ok(PLAYER, "dispose", id)
    }

    @Test
    fun playerSourcesSentTogetherStayWithTheirPlayerAndAReplacedOneIsReleased() {
        Device.addVideo("21", File(storage, "Movies/v21.mp4"), 1000, 640, 360, 0, false)
        Device.addVideo("22", File(storage, "Movies/v22.mp4"), 1000, 640, 360, 0, false)
        val ids = List(2) { texture(PLAYER, "video", 320, 180) }
        // Both setSource calls are sent before either is answered; "99" is not a registered video.
        val answers = listOf("21", "99").mapIndexed { i, path ->
            app.send(PLAYER, "setSource", mapOf("id" to ids[i], "path" to path, "loopVideo" to false))
        }
        assertTrue(app.idleUntil { answers.all { it.isNotEmpty() } })
        // The first source succeeds and the second is answered as an error, so replies stay with
        // their own texture.
        assertEquals(listOf("success", "error"), answers.map { it.single().kind })
        ShadowLog.clear()
        // Giving ids[0] a new source must dispose the renderer it held, which logs the dispose
        // line with that id.
        app.ok(PLAYER, "setSource", mapOf("id" to ids[0], "path" to "22", "loopVideo" to false))
        assertTrue(app.idleUntil {
            ShadowLog.getLogsForTag("GPUVideoRenderer").any { it.msg == "dispose: dispose id = ${ids[0]}," }
        })
    }
}
