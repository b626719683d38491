package examples

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import device.CodecShadow
import device.DemuxerShadow
import device.Device
import device.MediaScannerShadow
import device.TextureLimitShadow
import device.VideoDecoderShadow
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import java.util.zip.CRC32
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import school.motiondesign.crystaliq.CrystaliqPlugin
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
 * `activity: ` and, with -Dlog=true, the log.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CodecShadow::class, DemuxerShadow::class, MediaScannerShadow::class,
    TextureLimitShadow::class, VideoDecoderShadow::class])
class CrystaliqHost {
    private val app = RuntimeEnvironment.getApplication()
    private val dart = DartMessenger()
    private val binding = FlutterPlugin.FlutterPluginBinding(app, dart, FlutterRenderer())
    private val plugin = CrystaliqPlugin()
    private val bound = System.getProperty("bound", "20000").toLong()
    private var exportFilter: Map<String, Any?> = emptyMap()
    private val frameTimes = mutableListOf<Any?>()
    private var exportDone = false

    /** The app's Activity: as FlutterActivity does, it attaches the engine's plugins in onCreate, before it starts. */
    class HostActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            host?.attach(this)
        }
    }

    @Test
    fun run() {
        if (System.getProperty("log") == "true") ShadowLog.stream = System.out
        Device.setUp()
        host = this
        Robolectric.buildActivity(HostActivity::class.java).setup()
        File(System.getProperty("calls") ?: error("Give the calls file: -Dcalls=<file>")).forEachLine { line ->
            if (line.isNotBlank() && !line.trim().startsWith("#")) {
                println("> ${line.trim()}")
                try {
                    perform(line.trim())
                } catch (e: Exception) {
                    println("! cannot perform the line: $e")
                }
            }
        }
    }

    private fun attach(activity: Activity) {
        Log.d(TAG, "attach: engine, then ${activity.javaClass.simpleName}")
        plugin.onAttachedToEngine(binding)
        plugin.onAttachedToActivity(ActivityPluginBinding { activity })
        listOf(SURFACE_EVENTS, EXPORT_EVENTS).forEach { dart.listen(it, sink(it)) }
        dart.setDartHandler(EXPORT) { call, result ->
            if (call.method != "getFilter") return@setDartHandler result.notImplemented()
            frameTimes += call.arguments
            result.success(exportFilter)
        }
    }

    private fun perform(line: String) {
        val words = line.split(Regex("\\s+"))
        when (words[0]) {
            "photo" -> Device.addPhoto(words[1], file(words[2]), size(words.getOrNull(3), 0), size(words.getOrNull(3), 1))
            "video" -> Device.addVideo(words[1], file(words[2]), words[3].toLong(), size(words[4], 0), size(words[4], 1),
                words[5].toInt(), words.getOrNull(6) == "audio")
            "foreground" -> {
                val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
                if (process.currentState.isAtLeast(Lifecycle.State.STARTED)) process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                process.handleLifecycleEvent(Lifecycle.Event.ON_START)
                idle(STEP_MS)
            }
            "wait" -> idle(words[1].toLong())
            "detach" -> if (words[1] == "engine") plugin.onDetachedFromEngine(binding) else plugin.onDetachedFromActivity()
            "devpresets" -> DevPresetBuilder.getAllPresetsParameters().forEach {
                println("  ${show(FilterBuilder.toChannel(it))} -> ${DevPresetBuilder.getPreset(it).preset.map { f -> f.javaClass.simpleName }}")
            }
            else -> call(words[0], words[1], line.split(Regex("\\s+"), 3).getOrNull(2)?.let { fromJson(JSONTokener(it).nextValue()) })
        }
    }

    /**
     * Calls the method as Dart does on the main thread, then idles the main looper at least one step and until the
     * answer (and an export's final event) comes, or for at most [bound] ms.
     */
    private fun call(channel: String, method: String, arguments: Any?) {
        var answered = false
        val reportsOnEvents = channel == EXPORT && method in EVENT_EXPORTS
        if (reportsOnEvents) {
            exportFilter = (arguments as? Map<*, *>)?.filterKeys { it in FILTER_KEYS }?.mapKeys { "${it.key}" } ?: emptyMap()
            frameTimes.clear()
            exportDone = false
        }
        dart.call(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) = answer("success: ${show(result)}")
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
                answer("error: $errorCode, $errorMessage")
            override fun notImplemented() = answer("not implemented")
            fun answer(text: String) {
                answered = true
                println("< $method $text")
            }
        })
        val start = System.nanoTime()
        do step() while ((!answered || reportsOnEvents && !exportDone) && System.nanoTime() - start < bound * 1_000_000)
        if (!answered) println("< $method: no answer within $bound ms")
        else if (reportsOnEvents && !exportDone) println("< $method: no final event within $bound ms")
        if (reportsOnEvents) println("  getFilter asked ${frameTimes.size} times, frameTime ${frameTimes.firstOrNull()} .. ${frameTimes.lastOrNull()}")
    }

    private fun sink(channel: String) = object : EventChannel.EventSink {
        override fun success(event: Any?) {
            println("event $channel: ${show(event)}")
            if (event is String && (event.startsWith("onExport") || event.startsWith("error"))) exportDone = true
        }

        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
            println("event $channel error: $errorCode, $errorMessage")
            exportDone = true
        }

        override fun endOfStream() = println("event $channel: end")
    }

    private fun idle(ms: Long) = repeat((ms / STEP_MS).toInt().coerceAtLeast(1)) { step() }

    /** Runs the main looper's due work with the clock STEP_MS on, gives the worker threads STEP_MS, prints started Activities. */
    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
        Thread.sleep(STEP_MS)
        while (true) println("activity: ${describe(shadowOf(app).nextStartedActivity ?: break)}")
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

    /** Values as text; bytes and bitmaps as size, CRC-32 and decoded size; a list's items one per line. */
    private fun show(value: Any?, top: Boolean = true): String = when (value) {
        is ByteArray -> {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            val image = value.size > 3 && (value[0] == 0xFF.toByte() && value[1] == 0xD8.toByte() || value[1] == 'P'.code.toByte())
            if (image) BitmapFactory.decodeByteArray(value, 0, value.size, bounds)
            "<${value.size} bytes, crc %08x%s>".format(CRC32().apply { update(value) }.value,
                if (image) ", ${bounds.outWidth}x${bounds.outHeight}" else "")
        }
        is Bitmap -> "<bitmap ${value.width}x${value.height}>"
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value, false)}" }
        is List<*> -> if (top && value.isNotEmpty()) value.withIndex().joinToString("") { "\n  [${it.index}] ${show(it.value, false)}" }
            else value.joinToString(", ", "[", "]") { show(it, false) }
        else -> "$value"
    }

    companion object {
        private const val TAG = "CrystaliqHost"
        private var host: CrystaliqHost? = null
        private const val STEP_MS = 10L
        private const val EXPORT = "CrystaliqExportChannel"
        private const val EXPORT_EVENTS = "${EXPORT}_events"
        private const val SURFACE_EVENTS = "QrystaliqSurfaceWidgetChannel_events"
        private val EVENT_EXPORTS = setOf("saveAnimatedVideo", "shareAnimatedVideo", "saveVideo", "shareVideo")
        private val FILTER_KEYS =
            setOf("filterId", "filterCenterX", "filterCenterY", "filterZoom", "filterRotation", "filterEffects", "watermark")
    }
}
