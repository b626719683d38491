package school.motiondesign.crystaliq

import android.content.Intent
import android.net.Uri
import android.os.Environment
import device.CodecShadow
import device.DemuxerShadow
import device.Device
import device.EglShadow
import device.MediaScannerShadow
import device.TextureLimitShadow
import device.VideoDecoderShadow
import examples.FlutterApp
import examples.FlutterApp.Companion.EXPORT
import examples.FlutterApp.Companion.EXPORT_EVENTS
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaScannerConnection

/** Save and share an image, an animation and a video, and the largest video size. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CodecShadow::class, DemuxerShadow::class, EglShadow::class, EglShadow.Presentation::class,
    MediaScannerShadow::class, TextureLimitShadow::class, VideoDecoderShadow::class])
class ExportChannelTest {
    private val app = FlutterApp().start()
    private val storage = Environment.getExternalStorageDirectory()
    private val image = mapOf("sourceType" to "SourceType.photo", "sourcePath" to "11", "outWidth" to 600,
        "outHeight" to 400, "watermark" to 0) + CROP + FILTER
    private val animation = mapOf("sourcePath" to "11", "outWidth" to 320, "outHeight" to 240, "cutStart" to 100,
        "cutEnd" to 200) + CROP + FILTER
    private val video = mapOf("path" to "21", "outWidth" to 320, "outHeight" to 180, "cutStart" to 0, "cutEnd" to 300) + FILTER

    init {
        Device.addPhoto("11", File(storage, "Pictures/p11.jpg"), 1200, 800)
        Device.addVideo("21", File(storage, "Movies/v21.mp4"), 1000, 640, 360, 0, true)
    }

    /** The files the exports saved in DCIM/Camera with the extension. */
    private fun saved(extension: String) = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
        "Camera").listFiles().orEmpty().filter { it.name.startsWith("Crystaliq_") && it.name.endsWith(".$extension") }

    private fun exportEvents() = app.events[EXPORT_EVENTS].orEmpty().map { it.value }

    /** The one chooser started, checked to offer ACTION_SEND of the type; answers the offered intent. */
    private fun chooser(type: String): Intent {
        val chooser = app.started.single()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, type), listOf(send.action, send.type))
        return send
    }

    /** Checks that the chooser offers a non-empty stream of the export through the FileProvider. */
    private fun assertSharesExport(type: String) {
        @Suppress("DEPRECATION") val stream = chooser(type).getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue("$stream", "$stream".startsWith("content://me.crystaliq/"))
        assertTrue(app.binding.applicationContext.contentResolver.openInputStream(stream)!!.use { it.readBytes() }.isNotEmpty())
    }

    @Test
    fun saveImageWritesAJpegOfTheOutSizeToTheCameraFolder() {
        app.ok(EXPORT, "saveImage", image)
        val file = saved("jpg").single()
        assertEquals(listOf("jpeg", 600, 400), image(file.readBytes()))
        assertEquals(setOf(file.absolutePath), ShadowMediaScannerConnection.getSavedPaths())
        // Calls that come while one runs wait their turn and are all answered.
        val replies = List(4) { app.send(EXPORT, "saveImage", image) }
        assertTrue(app.idleUntil { replies.all { it.isNotEmpty() } })
        assertEquals(List(4) { listOf(FlutterApp.Reply("success")) }, replies)
    }

    @Test
    fun shareImageOffersTheJpegThroughTheFileProvider() {
        app.ok(EXPORT, "shareImage", image)
        assertSharesExport("image/jpg")
    }

    @Test
    fun shareMessageOffersTheText() {
        app.ok(EXPORT, "shareMessage", mapOf("message" to "Look at this"))
        assertEquals("Look at this", chooser("text/plain").getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun saveAnimatedVideoAsksTheFilterOfEachFrameAndSavesTheMp4() {
        app.ok(EXPORT, "saveAnimatedVideo", animation)
        assertEquals(listOf(100.0, 133.0, 166.0, 199.0), app.frameTimes)
        assertEquals(listOf(100.0, 133.0, 166.0, 199.0).map { "progress = $it" } + "onExport: video saved!", exportEvents())
        // The encoder stand-in gives one 6-byte sample a frame: all four are written, the last one too.
        assertEquals(4 * 6L, saved("mp4").single().length())
    }

    @Test
    fun shareAnimatedVideoOffersTheMp4() {
        app.ok(EXPORT, "shareAnimatedVideo", animation)
        assertEquals("onExport: video saved!", exportEvents().last())
        assertSharesExport("video/*")
    }

    @Test
    fun saveVideoSavesTheFilteredMp4() {
        app.ok(EXPORT, "saveVideo", video)
        assertTrue(app.frameTimes.isNotEmpty())
        assertTrue(exportEvents().contains("progress = 300.0"))
        assertEquals("onExport: video saved!", exportEvents().last())
        assertTrue(saved("mp4").single().length() > 0)
    }

    @Test
    fun shareVideoWithoutAudioFollowsTheEncodedFramesUpToCutEnd() {
        Device.addVideo("22", File(storage, "Movies/v22.mp4"), 1000, 640, 360, 0, false)
        app.ok(EXPORT, "shareVideo", video + ("path" to "22"))
        assertEquals(listOf(0.0, 100.0, 200.0, 300.0), app.frameTimes.distinct())
        assertEquals(listOf("progress = 300.0", "onExport: video saved!"), exportEvents().takeLast(2))
        assertSharesExport("video/*")
    }

    @Test
    fun maxSupportedVideoSizeIsTheH264CodecsLargest() {
        assertEquals(mapOf("width" to 3840, "height" to 2160), app.ok(EXPORT, "getMaxSupportedVideoSize"))
    }
}
