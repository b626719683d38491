/*
 * Asks the VIDEO_CUT channel for a library video's metadata, for thumbnail JPEGs and for its
 * availability and loading answers. Video "21" (1000 ms, 640×360, orientation 90) is registered
 * before each test. Metadata comes from the video itself, else from the media row of another kind
 * of item, else as zeros. Thumbnail sizes keep the 640×360 aspect.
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
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A library video's metadata and thumbnails. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CodecShadow::class, DemuxerShadow::class, EglShadow::class, EglShadow.Presentation::class,
    MediaScannerShadow::class, TextureLimitShadow::class, VideoDecoderShadow::class])
class VideoCutChannelTest {
    private val app = FlutterApp().start()

    init {
        // Runs for each test instance, so every test sees video "21".
        Device.addVideo("21", File(Environment.getExternalStorageDirectory(), "Movies/v21.mp4"), 1000, 640, 360, 90, false)
    }

    @Test
    fun metadataComesFromTheRetrieverElseTheMediaStoreRowElseZeros() {
        // Each call is expected to succeed; a missing id is answered with zeros, not an error.
        fun metadata(id: String) = app.ok(VIDEO_CUT, "getVideoMetadata", mapOf("videoId" to id))
        assertEquals(mapOf("duration" to 1000, "width" to 640, "height" to 360, "orientation" to 90), metadata("21"))
        // A photo id is no video for the retriever, but it has a row in the files table.
        Device.addPhoto("11", File(Environment.getExternalStorageDirectory(), "Pictures/p11.jpg"), 1200, 800)
        // Duration 0, but width and height come from the photo's 1200×800 row.
        assertEquals(mapOf("duration" to 0, "width" to 1200, "height" to 800, "orientation" to 0), metadata("11"))
        assertEquals(mapOf("duration" to 0, "width" to 0, "height" to 0, "orientation" to 0), metadata("99"))
    }

    @Test
    fun videoFramesAreCountThumbnailJpegs() {
        // Start and end of -1 with a count of 3 gives three frames.
        val frames = app.ok(VIDEO_CUT, "getVideoFrames", mapOf("videoId" to "21", "count" to 3, "start" to -1, "end" to -1))
        // Width 150 keeps the aspect: 360 × 150 / 640 = 84.375, which becomes 84.
        assertEquals(List(3) { listOf("jpeg", 150, 84) }, (frames as List<*>).map { image(it as ByteArray) })
    }

    @Test
    fun videoFrameAtIsOneJpegFittedInTheSize() {
        val frame = app.ok(VIDEO_CUT, "getVideoFrameAt", mapOf("videoId" to "21", "time" to 500.0, "width" to 100, "height" to 100))
        // 640×360 fitted in 100×100: width 100 and height 360 × 100 / 640 = 56.25, which becomes
        // 56.
        assertEquals(listOf("jpeg", 100, 56), image(frame as ByteArray))
    }

    @Test
    fun availabilityAndLoadingAnswerAsWritten() {
        // checkVideoAvailable and loadVideo answer true, while cancelLoadVideo answers null.
        assertEquals(listOf(true, true, null), listOf("checkVideoAvailable", "loadVideo", "cancelLoadVideo").map {
            app.ok(VIDEO_CUT, it, mapOf("videoId" to "21"))
        })
    }
}
