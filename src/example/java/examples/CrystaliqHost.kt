package examples

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import device.CodecShadow
import device.DemuxerShadow
import device.Device
import device.EglShadow
import device.MediaScannerShadow
import device.TextureLimitShadow
import device.VideoDecoderShadow
import java.io.File
import java.util.zip.CRC32
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaScannerConnection
import school.motiondesign.crystaliq.filters.DevPresetBuilder
import school.motiondesign.crystaliq.model.FilterBuilder

/**
 * Hosts the plugin as a Flutter app does and plays the Dart side from a calls file:
 * `mvn -q test -Dtest=CrystaliqHost -Dcalls=<file> [-Dlog=true] [-Dbound=<ms per call>]`.
 *
 * Lines: `<channel> <method> [<json arguments>]`, `photo <id> <path> [<width>x<height>]`,
 * `video <id> <path> <duration ms> <width>x<height> <rotation> [audio]`, `foreground`, `wait <ms>`,
 * `detach activity`, `detach engine`, `devpresets` (DevPresetBuilder, which no channel reaches) and `#` comments.
 * Relative paths are under the external storage folder. Prints `> ` each line, `< ` each answer, `event `,
 * `activity: ` (with what an offered stream holds), `saved: ` for each file handed to the media scanner and, with
 * -Dlog=true, the log. The app bundles one asset, `videos/intro.mp4`, which [main] makes at build time.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CodecShadow::class, DemuxerShadow::class, EglShadow::class, EglShadow.Presentation::class,
    MediaScannerShadow::class, TextureLimitShadow::class, VideoDecoderShadow::class])
class CrystaliqHost {
    private val bound = System.getProperty("bound", "20000").toLong()
    private val app = object : FlutterApp(bound) {
        override fun answered(method: String, reply: Reply) = println("< $method ${text(reply)}")

        override fun event(channel: String, reply: Reply) = println("event $channel" +
            if (reply.kind == "error") " ${text(reply)}" else ": ${if (reply.kind == "end") "end" else show(reply.value)}")

        override fun activity(intent: Intent) =
            println("activity: ${describe(intent)}" + (stream(intent)?.let { ", stream holds ${contents(it)}" } ?: ""))

        /** The bytes of the stream that the intent, or a chooser's inner intent, offers, read as the receiver would. */
        @Suppress("DEPRECATION")
        private fun stream(intent: Intent): ByteArray? {
            val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                ?: intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                ?: return null
            return binding.applicationContext.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }
    }
    /** The scanned files already printed. */
    private val shown = mutableSetOf<String>()

    @Test
    fun run() {
        if (System.getProperty("log") == "true") ShadowLog.stream = System.out
        app.start()
        // Public folders such as DCIM stand in one folder of their own under Robolectric.
        val storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).parentFile!!
        File(System.getProperty("calls") ?: error("Give the calls file: -Dcalls=<file>")).forEachLine { line ->
            if (line.isNotBlank() && !line.trim().startsWith("#")) {
                println("> ${line.trim()}")
                try {
                    perform(line.trim())
                } catch (e: Exception) {
                    println("! cannot perform the line: $e")
                }
                (ShadowMediaScannerConnection.getSavedPaths() - shown).map(::File).forEach { saved ->
                    shown += saved.path
                    println("saved: ${saved.relativeTo(storage)}, ${contents(saved.readBytes())}")
                }
            }
        }
    }

    private fun perform(line: String) {
        val words = line.split(Regex("\\s+"))
        when (words[0]) {
            "photo" -> Device.addPhoto(words[1], file(words[2]), size(words.getOrNull(3), 0), size(words.getOrNull(3), 1))
            "video" -> Device.addVideo(words[1], file(words[2]), words[3].toLong(), size(words[4], 0), size(words[4], 1),
                words[5].toInt(), words.getOrNull(6) == "audio")
            "foreground" -> app.foreground()
            "wait" -> app.idle(words[1].toLong())
            "detach" -> if (words[1] == "engine") app.plugin.onDetachedFromEngine(app.binding) else app.plugin.onDetachedFromActivity()
            "devpresets" -> DevPresetBuilder.getAllPresetsParameters().forEach {
                println("  ${show(FilterBuilder.toChannel(it))} -> ${DevPresetBuilder.getPreset(it).preset.map { f -> f.javaClass.simpleName }}")
            }
            else -> call(words[0], words[1], line.split(Regex("\\s+"), 3).getOrNull(2)?.let { fromJson(JSONTokener(it).nextValue()) })
        }
    }

    /** Plays the call through the app, then reports a missing answer or final event and an export's getFilter calls. */
    private fun call(channel: String, method: String, arguments: Any?) {
        val reportsOnEvents = channel == FlutterApp.EXPORT && method in FlutterApp.EVENT_EXPORTS
        if (app.call(channel, method, arguments) == null) println("< $method: no answer within $bound ms")
        else if (reportsOnEvents && !app.exportDone) println("< $method: no final event within $bound ms")
        if (reportsOnEvents) println("  getFilter asked ${app.frameTimes.size} times, frameTime ${app.frameTimes.firstOrNull()} .. ${app.frameTimes.lastOrNull()}")
    }

    private fun text(reply: FlutterApp.Reply) = when (reply.kind) {
        "success" -> "success: ${show(reply.value)}"
        "error" -> "error: ${reply.code}, ${reply.message}"
        else -> reply.kind
    }

    private fun describe(intent: Intent): String = "action=${intent.action}, type=${intent.type}, extras=" +
        (intent.extras?.let { extras ->
            extras.keySet().sorted().joinToString(", ", "{", "}") { key ->
                @Suppress("DEPRECATION") val value = extras.get(key)
                "$key=${if (value is Intent) "[${describe(value)}]" else value}"
            }
        } ?: "{}")

    private fun file(path: String) = if (path.startsWith("/")) File(path) else File(Environment.getExternalStorageDirectory(), path)

    private fun size(text: String?, index: Int) = text?.split("x")?.get(index)?.toInt() ?: 0

    /** JSON as Dart's standard codec hands it over: objects as Map, arrays as List, numbers as Integer, Long or Double. */
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    /** The decoded `<width>x<height>` of JPEG or PNG bytes, or null for other bytes. */
    private fun imageSize(value: ByteArray): String? {
        val image = value.size > 3 && (value[0] == 0xFF.toByte() && value[1] == 0xD8.toByte() || value[1] == 'P'.code.toByte())
        if (!image) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(value, 0, value.size, bounds)
        return "${bounds.outWidth}x${bounds.outHeight}"
    }

    /** Bytes as their count and, for an image, its decoded size. */
    private fun contents(value: ByteArray) = "${value.size} bytes" + (imageSize(value)?.let { ", $it" } ?: "")

    /** Values as text; bytes and bitmaps as size, CRC-32 and decoded size; a list's items one per line. */
    private fun show(value: Any?, top: Boolean = true): String = when (value) {
        is ByteArray -> "<${value.size} bytes, crc %08x%s>".format(CRC32().apply { update(value) }.value,
            imageSize(value)?.let { ", $it" } ?: "")
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value, false)}" }
        is List<*> -> if (top && value.isNotEmpty()) value.withIndex().joinToString("") { "\n  [${it.index}] ${show(it.value, false)}" }
            else value.joinToString(", ", "[", "]") { show(it, false) }
        else -> "$value"
    }

    companion object {
        /**
         * Writes the video that the example app bundles as an asset, as Device writes a library video; the build runs
         * it with `<file> <duration ms> <width>x<height>` and adds the file to the app's assets.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val (width, height) = args[2].split("x").map { it.toInt() }
            File(args[0]).apply { parentFile.mkdirs() }.writeBytes(Device.mp4(args[1].toLong(), width, height))
        }
    }
}
