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

/** Jobs 2 to 5: photo and video previews in a texture, and the video player. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CodecShadow::class, DemuxerShadow::class, EglShadow::class, EglShadow.Presentation::class,
    MediaScannerShadow::class, TextureLimitShadow::class, VideoDecoderShadow::class])
class PreviewChannelsTest {
    private val app = FlutterApp().start()
    private val storage = Environment.getExternalStorageDirectory()

    private fun surfaceEvents() = app.events[SURFACE_EVENTS].orEmpty().map { it.value as String }

    /** A renderer of the source type on a new texture of 400x300, answering its id. */
    private fun renderer(channel: String, source: String, path: String): Int {
        val id = (app.ok(channel, "init", mapOf("source" to "SourceType.$source", "width" to 400, "height" to 300)) as Long).toInt()
        app.ok(channel, "setSource", mapOf("id" to id, "path" to path, "loopVideo" to false) + CROP)
        return id
    }

    @Test
    fun photoPreviewRendersTheFilteredPhotoAtTheTextureSize() {
        Device.addPhoto("11", File(storage, "Pictures/p11.jpg"), 1200, 800)
        val id = renderer(SURFACE, "photo", "11")
        app.ok(SURFACE, "setSource", mapOf("id" to id, "path" to "home/home_12.jpg", "loopVideo" to false) + CROP)
        for (method in listOf("setFilter", "updateFilter", "clearFilter")) app.ok(SURFACE, method, FILTER + ("id" to id))
        val preview = app.ok(SURFACE, "getPreview", mapOf("id" to id)) as Map<*, *>
        assertEquals(listOf("PNG", 400, 300), image(preview["image"] as ByteArray))
        app.ok(SURFACE, "dispose", mapOf("id" to id))
    }

    @Test
    fun photoPlaybackSendsProgressEvery33MsUntilStopped() {
        val id = renderer(SURFACE, "photo", "home/home_3.jpg")
        app.ok(SURFACE, "startPlayback", mapOf("id" to id))
        assertTrue(app.idleUntil { surfaceEvents().size >= 2 })
        app.ok(SURFACE, "stopPlayback", mapOf("id" to id))
        app.idle(50)
        val count = surfaceEvents().size
        app.idle(150)
        assertEquals(count, surfaceEvents().size)
        assertEquals(listOf("progress_update: 33|0", "progress_update: 66|0"), surfaceEvents().take(2))
    }

    @Test
    fun videoPreviewPlaysThroughExoPlayerAndShowsFrames() {
        Device.addVideo("21", File(storage, "Movies/v21.mp4"), 1000, 640, 360, 0, false)
        val id = renderer(SURFACE, "video", "21")
        val arguments = mapOf("id" to id, "position" to 200)
        app.ok(SURFACE, "setFilter", FILTER + arguments)
        app.ok(SURFACE, "startPlayback", arguments)
        assertTrue(app.idleUntil { surfaceEvents().any { it.startsWith("progress_update: ") } })
        for (method in listOf("pausePlayback", "resumePlayback", "showFrame", "stopPlayback")) app.ok(SURFACE, method, arguments)
        app.ok(SURFACE, "showFilteredFrame", FILTER + arguments)
        app.ok(SURFACE, "dispose", arguments)
    }

    @Test
    fun videoPlayerPlaysTheLibraryVideo() {
        Device.addVideo("21", File(storage, "Movies/v21.mp4"), 1000, 640, 360, 0, false)
        val id = mapOf("id" to renderer(PLAYER, "video", "21"))
        app.ok(PLAYER, "startPlayback", id)
        assertTrue(app.idleUntil {
            ShadowLog.getLogsForTag("VideoPlayerChannelHandler").any { it.msg.startsWith("VideoRenderer: progress_update: ") }
        })
        app.ok(PLAYER, "stopPlayback", id)
        app.ok(PLAYER, "dispose", id)
    }
}
