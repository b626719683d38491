package examples

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import device.Device
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import school.motiondesign.crystaliq.CrystaliqPlugin

/**
 * A Flutter app under Robolectric running the real plugin: [start] sets up the device and creates the Activity,
 * which attaches the plugin to the engine stand-in; [call] plays a Dart call. Events, started Activities and the
 * frame times that the exporter's getFilter asks for are recorded; the open hooks see each as it comes.
 */
open class FlutterApp(private val bound: Long = 20000) {
    /** An answer or an event as Dart gets it: [kind] is "success", "error", "not implemented" or "end". */
    data class Reply(val kind: String, val value: Any? = null, val code: String? = null, val message: String? = null)

    val dart = DartMessenger()
    val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), dart, FlutterRenderer())
    val plugin = CrystaliqPlugin()
    val events = mutableMapOf<String, MutableList<Reply>>()
    val started = mutableListOf<Intent>()
    val frameTimes = mutableListOf<Any?>()
    var exportDone = false
        private set
    private var exportFilter: Map<String, Any?> = emptyMap()

    /** The app's Activity: as FlutterActivity does, it attaches the engine's plugins in onCreate, before it starts. */
    class HostActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            app?.attach(this)
        }
    }

    open fun answered(method: String, reply: Reply) {}

    open fun event(channel: String, reply: Reply) {}

    open fun activity(intent: Intent) {}

    fun start() = apply {
        Device.setUp()
        // Each Robolectric test is a new process with new folders, but FileProvider keeps the roots it read before.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        app = this
        Robolectric.buildActivity(HostActivity::class.java).setup()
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

    /**
     * Calls the method as Dart does on the main thread, then idles the main looper at least one step and until the
     * answer (and an export's final event) comes, or for at most [bound] ms; answers null without an answer.
     */
    fun call(channel: String, method: String, arguments: Any? = null): Reply? {
        val reportsOnEvents = channel == EXPORT && method in EVENT_EXPORTS
        if (reportsOnEvents) {
            exportFilter = (arguments as? Map<*, *>)?.filterKeys { it in FILTER_KEYS }?.mapKeys { "${it.key}" } ?: emptyMap()
            frameTimes.clear()
            exportDone = false
        }
        val answers = send(channel, method, arguments)
        idleUntil { answers.isNotEmpty() && (!reportsOnEvents || exportDone) }
        return answers.firstOrNull()
    }

    /** Calls the method as Dart does on the main thread without waiting; the list gets the answer when it comes. */
    fun send(channel: String, method: String, arguments: Any? = null): List<Reply> = mutableListOf<Reply>().also { answers ->
        dart.call(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) = answer(Reply("success", result))
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
                answer(Reply("error", code = errorCode, message = errorMessage))
            override fun notImplemented() = answer(Reply("not implemented"))
            fun answer(reply: Reply) {
                answers += reply
                answered(method, reply)
            }
        })
    }

    /** Brings the app to the foreground, idles one step, and sends it back. */
    fun foreground() {
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        idle(STEP_MS)
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    fun idle(ms: Long) = repeat((ms / STEP_MS).toInt().coerceAtLeast(1)) { step() }

    /** Steps at least once and until [done], or for at most [bound] ms; answers done(). */
    fun idleUntil(done: () -> Boolean): Boolean {
        val start = System.nanoTime()
        do step() while (!done() && System.nanoTime() - start < bound * 1_000_000)
        return done()
    }

    /** Runs the main looper's due work with the clock STEP_MS on, gives the worker threads STEP_MS, takes started Activities. */
    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
        Thread.sleep(STEP_MS)
        while (true) shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { started += it; activity(it) } ?: break
    }

    private fun sink(channel: String) = object : EventChannel.EventSink {
        override fun success(event: Any?) {
            if (event is String && (event.startsWith("onExport") || event.startsWith("error"))) exportDone = true
            add(Reply("success", event))
        }

        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
            exportDone = true
            add(Reply("error", code = errorCode, message = errorMessage))
        }

        override fun endOfStream() = add(Reply("end"))

        fun add(reply: Reply) {
            events.getOrPut(channel) { mutableListOf() } += reply
            event(channel, reply)
        }
    }

    companion object {
        private const val TAG = "FlutterApp"
        private var app: FlutterApp? = null
        private const val STEP_MS = 10L
        const val EXPORT = "CrystaliqExportChannel"
        const val EXPORT_EVENTS = "${EXPORT}_events"
        const val SURFACE = "QrystaliqSurfaceWidgetChannel"
        const val SURFACE_EVENTS = "${SURFACE}_events"
        val EVENT_EXPORTS = setOf("saveAnimatedVideo", "shareAnimatedVideo", "saveVideo", "shareVideo")
        private val FILTER_KEYS =
            setOf("filterId", "filterCenterX", "filterCenterY", "filterZoom", "filterRotation", "filterEffects", "watermark")
    }
}
