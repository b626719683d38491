/*
 * Connects Flutter method calls and an event stream to photo and video renderers that draw into
 * Flutter surface textures. "init" creates a texture and records its source type and size under
 * the texture id. "setSource" then builds the matching renderer on the single worker thread and
 * registers it under that same id, which later calls send back as "id". Filter and preview work is
 * queued on the worker, and its replies are posted back through a Handler taken on the calling
 * thread. Playback calls run directly on the calling thread. setup must run before any call,
 * because it fills the lateinit fields the handlers read.
 */
package school.motiondesign.crystaliq

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.common.util.concurrent.HandlerExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.view.TextureRegistry
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.ThreadPoolExecutor.DiscardPolicy
import java.util.concurrent.TimeUnit
import school.motiondesign.crystaliq.model.CropParameters
import school.motiondesign.crystaliq.model.FilterBuilder
import school.motiondesign.crystaliq.model.FilterEntity
import school.motiondesign.crystaliq.model.ResourceError
import school.motiondesign.crystaliq.model.SourceType
import school.motiondesign.crystaliq.rendering.ImageRenderer
import school.motiondesign.crystaliq.rendering.Renderer
import school.motiondesign.crystaliq.rendering.RendererFactory
import school.motiondesign.crystaliq.rendering.SourceExtractor
import school.motiondesign.crystaliq.rendering.VideoRenderer

/**
 * Acts as both the method-call handler and the stream handler; renderer events reach Dart only
 * after onListen has supplied a sink.
 */
class SurfaceChannelHandler : MethodCallHandler, EventChannel.StreamHandler {
    private lateinit var context: Context
    private lateinit var textureRegistry: TextureRegistry
    /**
     * Used only by initVideoRenderer, which passes it to the video resource extraction.
     */
    private lateinit var assetLookup: (String) -> String
    /**
     * Keyed by texture id; the same id is the renderer id that Dart passes back as "id". The main
     * thread and the worker thread both read and change them.
     */
    private val textures = ConcurrentHashMap<Long, TextureRegistry.SurfaceTextureEntry>()
    private val renderers = ConcurrentHashMap<Long, Renderer>()
    /**
     * Main-thread executor that VideoRenderer receives next to the worker executor.
     */
    private lateinit var playerExecutor: Executor
    /**
     * Set by onListen; the renderer event callbacks check isInitialized before posting to it, so
     * events that arrive before a listener exists are dropped.
     */
    private lateinit var channelSink: EventSink
    /**
     * The newest image filter that arrived while the worker was busy, keyed by renderer id.
     */
    private val lastFilters = ConcurrentHashMap<Long, FilterEntity>()

    /**
     * The source type, width and height that "init" gave each texture, keyed by texture id, so
     * setSource builds each renderer with the type and size of its own texture.
     */
    private val initParameters = ConcurrentHashMap<Long, Triple<SourceType, Int, Int>>()

    /**
     * One worker thread and an unbounded queue, so all renderer work runs one task at a time in
     * submission order, and no task is dropped.
     */
    private val executor = ThreadPoolExecutor(
        1, 1,
        10, TimeUnit.SECONDS,
        LinkedBlockingQueue(),
        DiscardPolicy()
    )

    /**
     * Fills the lateinit fields, so it must be called before the channels deliver any call.
     */
    fun setup(
        applicationContext: Context,
        textureRegistry: TextureRegistry,
        assetLookup: (String) -> String
    ) {
        this.context = applicationContext
        this.textureRegistry = textureRegistry
        this.assetLookup = assetLookup

        // On API 28 and newer the context's main executor is used; older versions wrap the main
        // looper in a HandlerExecutor. Either way, tasks run on the main thread.
        playerExecutor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) context.mainExecutor
        else HandlerExecutor(Looper.getMainLooper())
    }

    /**
     * Dart sends the id as an Int, so it is widened to Long to match the texture-id keys. It
     * throws when the id is missing, or when no renderer is registered for it yet (before
     * setSource succeeds, or after dispose); each caller turns the throw into result.error.
     */
    private fun getCurrentRenderer(call: MethodCall): Renderer {
        val id = call.argument<Int>("id")?.toLong() ?: throw RuntimeException("Should specify renderer id")
        return renderers[id] ?: throw RuntimeException("Renderer with id ${id} is not initialised!!")
    }

    /**
     * Any method name not listed here is answered with notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "init" -> performInit(call, result)
            "getPreview" -> getPreview(call, result)
            "setFilter" -> setFilter(call, result)
            "updateFilter" -> updateFilter(call, result)
            "clearFilter" -> clearFilter(call, result)
            "dispose" -> dispose(call, result)
            "setSource" -> setSource(call, result)
            "startPlayback" -> startPlayback(call, result)
            "stopPlayback" -> stopPlayback(call, result)
            "pausePlayback" -> pausePlayback(call, result)
            "resumePlayback" -> resumePlayback(call, result)
            "showFrame" -> showFrame(call, result)
            "showFilteredFrame" -> showFilteredFrame(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * A null sink is ignored and the previous sink, if any, is kept.
     */
    override fun onListen(arguments: Any?, events: EventSink?) {
        if (events != null) {
            channelSink = events
        }
    }

    override fun onCancel(arguments: Any?) {
        channelSink.endOfStream()
    }

    /**
     * Creates only the texture; no renderer exists for this id until setSource succeeds.
     */
    private fun performInit(call: MethodCall, result: Result) {
        val source = call.argument<String>("source")
        val width = call.argument<Int>("width")
        val height = call.argument<Int>("height")

        if (source != null && width != null && height != null) {
            // The source type is the text after the last dot, in upper case. For example,
            // "clip.video" gives "VIDEO", and "photo" with no dot gives "PHOTO". A name that
            // matches no SourceType constant makes valueOf throw.
            val sourceType = SourceType.valueOf(source.substringAfterLast(".").uppercase())
            val surfaceEntry = textureRegistry.createSurfaceTexture()

            val surfaceTexture = surfaceEntry.surfaceTexture()
            val textureId = surfaceEntry.id()
            // The type and size are stored before the reply is sent, so a setSource that follows
            // the reply finds them.
            initParameters[textureId] = Triple(sourceType, width, height)
            textures[textureId] = surfaceEntry
            surfaceTexture.setDefaultBufferSize(width, height)

            Log.d(TAG, "performInit: created texture with textureId = ${surfaceEntry.id()}, size = ($width * $height)")

            // The texture id returned here is the "id" every later call uses.
            result.success(surfaceEntry.id())
        } else {
            // Sent when source, width or height is missing; no texture is created in that case.
            result.error("Should provide texture size!!!", null, null)
        }
    }

    /**
     * Runs two steps in order. First, on the worker, the renderer is released behind every task
     * already queued for it. Then, on the thread that received the call, the texture and its init
     * parameters are released. The reply comes last and is a success even when neither a renderer
     * nor a texture was found.
     */
    private fun dispose(call: MethodCall, result: Result) {
        val disposeId = call.argument<Int>("id")?.toLong()
        if (disposeId == null) {
            result.error(null, "Should specify renderer id", null)
            return
        }

        // Handler() binds to the looper of the thread that receives the call, so the texture
        // release and the reply run back on that thread.
        val mainHandler = Handler()
        Log.d(TAG, "dispose: disposeId = $disposeId, executor.activeCount = ${executor.activeCount}, queue = ${executor.queue.size}")
        executor.submit {
            val foundRenderer = renderers[disposeId]
            Log.d(TAG, "dispose: release renderer id = $disposeId, found = ${foundRenderer?.getTextureId()}")
            if (foundRenderer != null) {
                foundRenderer.release()
                renderers.remove(disposeId)
            }

            // A zero delay only posts the block, so the texture is released after the renderer
            // release above has returned.
            mainHandler.postDelayed({
                val foundTexture = textures[disposeId]
                Log.d(TAG, "dispose: release surface id = $disposeId, foundTexture = ${foundTexture?.id()}")
                if (foundTexture != null) {
                    foundTexture.release()
                    textures.remove(disposeId)
                    initParameters.remove(disposeId)
                }
                result.success(null)
            }, 0)
        }
    }

    /**
     * Argument and init-parameter checks run on the calling thread and reply at once on failure;
     * nothing is queued in that case.
     */
    private fun setSource(call: MethodCall, result: Result) {
        val instanceId = call.argument<Int>("id")?.toLong()
        if (instanceId == null) {
            result.error(null, "Should specify renderer id", null)
            return
        }

        val path = call.argument<String>("path")
        val cropPositionX = call.argument<Double>("cropPositionX")
        val cropPositionY = call.argument<Double>("cropPositionY")
        val cropScale = call.argument<Double>("cropScale")
        val loopVideo = call.argument<Boolean>("loopVideo")
        if (path == null || cropPositionX == null || cropPositionY == null || cropScale == null || loopVideo == null) {
            result.error(null, "Should provide sourceType and crop parameters!!", null)
            return
        }
        // Takes the type, width and height recorded by "init" for this id; a texture that was
        // never initialised or was already disposed gives an error.
        val (sourceType, width, height) = initParameters[instanceId] ?: run {
            result.error(null, "Texture with id $instanceId not found", null)
            return
        }

        val cropParameters = CropParameters(cropPositionX, cropPositionY, cropScale)
        Log.d(TAG, "setSource: source = $sourceType, path = [$path]")
        val mainHandler = Handler()
        // Renderer creation and source loading run on the worker thread; every reply is posted
        // back through mainHandler, a failure too.
        executor.submit {
            try {
                when (sourceType) {
                    SourceType.PHOTO -> initImageRenderer(instanceId, mainHandler, cropParameters, result, path, width, height)
                    SourceType.VIDEO -> initVideoRenderer(instanceId, mainHandler, loopVideo, result, path, width, height)
                    else -> result.error("", "source type not supported", null)
                }
            } catch (e: Throwable) {
                Log.e(TAG, "setSource: ", e)
                mainHandler.post {
                    result.error(null, e.message, null)
                }
            }
        }
    }

    /**
     * Runs on the worker thread. It builds a photo renderer on the texture, extracts the image
     * with the crop parameters, and registers the renderer only if extraction succeeds.
     */
    private fun initImageRenderer(instanceId: Long, mainHandler: Handler, cropParameters: CropParameters, result: Result,
                                  sourcePath: String, width: Int, height: Int) {
        val foundSurface = textures[instanceId]
        if (foundSurface == null) {
            mainHandler.post {
                result.error(null, "Texture with id $instanceId not found", null)
            }
            return
        }

        Log.d(TAG, "initImageRenderer: textureId = $instanceId")
        val renderer = RendererFactory()
            .getRenderer(SourceType.PHOTO, foundSurface, width, height,
                {
                    // The event callback can fire before any listener exists; the check drops such
                    // events instead of touching an unset sink.
                    if (::channelSink.isInitialized) {
                        mainHandler.post {
                            channelSink.success(it)
                        }
                    }
                }
            )

        // The renderer's maximum texture size is passed to the extractor together with the crop
        // parameters and the context.
        val source =
            SourceExtractor().getSource(SourceType.PHOTO, sourcePath, cropParameters, renderer.getMaxTextureSize(), context)

        // On a failed extraction the new renderer is released and never registered, so any
        // renderer already registered for this id stays in place.
        if (source is ResourceError) {
            renderer.release()
            mainHandler.post {
                result.error(null, source.message ?: "resource extraction error", null)
            }
        } else {
            renderer.setSource(source)

            // It is registered only after its source is set, so getCurrentRenderer never returns a
            // renderer without a source. A renderer it replaces for the same id is released.
            renderers.put(instanceId, renderer)?.release()
            mainHandler.post {
                result.success(null)
            }
        }
    }

    /**
     * Runs on the worker thread. The video renderer receives both the worker executor and the
     * main-thread executor, and sends its events through the same sink path as photo renderers.
     */
    private fun initVideoRenderer(instanceId: Long, mainHandler: Handler, loopVideo: Boolean, result: Result,
                                  sourcePath: String, width: Int, height: Int) {
        val foundSurface = textures[instanceId]
        if (foundSurface == null) {
            mainHandler.post {
                result.error(null, "Texture with id $instanceId not found", null)
            }
            return
        }

        Log.d(TAG, "initVideoRenderer: textureId = $instanceId")
        val renderer =
            VideoRenderer(foundSurface, width, height, context, executor, playerExecutor, {
                if (::channelSink.isInitialized) {
                    mainHandler.post {
                        channelSink.success(it)
                    }
                }
            })

        Log.d(TAG, "setSource: renderer created ${renderer.getTextureId()}")
        // An exception from extraction is turned into a ResourceError, so thrown and returned
        // failures take the same branch below.
        val sourceResource = try {
            SourceExtractor().getVideoResource(sourcePath, loopVideo, context, assetLookup)
        } catch (e: Throwable) {
            ResourceError(e.message)
        }

        if (sourceResource is ResourceError) {
            renderer.release()
            mainHandler.post {
                result.error(null, sourceResource.message ?: "resource extraction error", null)
            }
        } else {
            // setSource can also throw; in that case the renderer is released and not registered.
            // A renderer it replaces for the same id is released.
            try {
                renderer.setSource(sourceResource)
                renderers.put(instanceId, renderer)?.release()
            } catch (e: Throwable) {
                renderer.release()
                mainHandler.post {
                    result.error(null, e.message, null)
                }
                return
            }
            mainHandler.post {
                result.success(null)
            }
        }
    }

    /**
     * The filter is built and the renderer is looked up on the calling thread, so bad arguments or
     * an unknown id fail at once. The filter itself is applied on the worker, and the reply waits
     * until that is done or has failed.
     */
    private fun setFilter(call: MethodCall, result: Result) {
        val filter = FilterBuilder.fromChannel(call)

        if (filter == null) {
            result.error(null, "Can't build filter from provided arguments", null)
            return
        }

        val renderer: Renderer
        try {
            renderer = getCurrentRenderer(call)
        } catch (e: Throwable) {
            result.error(null, e.message, null)
            return
        }

        val mainHandler = Handler()
        executor.submit {
            try {
                renderer.setFilter(filter)
                mainHandler.post {
                    result.success(null)
                }
            } catch (e: Throwable) {
                mainHandler.post {
                    result.error(null, e.message, null)
                }
            }
        }
    }

    /**
     * Replies success before the clear runs. The clear is queued behind earlier worker tasks, so
     * it takes effect after any setFilter already waiting.
     */
    private fun clearFilter(call: MethodCall, result: Result) {
        val renderer: Renderer
        try {
            renderer = getCurrentRenderer(call)
        } catch (e: Throwable) {
            result.error(null, e.message, null)
            return
        }

        result.success(null)
        executor.submit {
            renderer.clearFilter()
        }
    }

    /**
     * Replies at once. Image renderers go through the coalescing path; any other renderer has
     * updateFilter called directly on the calling thread.
     */
    private fun updateFilter(call: MethodCall, result: Result) {
        val filter = FilterBuilder.fromChannel(call)

        if (filter == null) {
            result.error(null, "Can't build filter from provided arguments", null)
            return
        }

        val renderer: Renderer
        try {
            renderer = getCurrentRenderer(call)
        } catch (e: Throwable) {
            result.error(null, e.message, null)
            return
        }

        result.success(null)
        if (renderer is ImageRenderer) {
            updateImageRendererFilter(filter, renderer.getTextureId())
        } else {
            renderer.updateFilter(filter)
        }
    }

    // While the worker is busy, only the latest filter of each renderer is remembered and applied
    // after the running task.
    private fun updateImageRendererFilter(filter: FilterEntity, instanceId: Long) {
        // Example: while the worker is busy, filter A is stored and one task is queued; B and then
        // C replace the stored entry without queueing more. When the task runs, it removes C and
        // applies only C.
        if (executor.activeCount != 0) {
            // The first filter stored queues the task that applies the newest one stored.
            if (lastFilters.put(instanceId, filter) == null) {
                executor.submit {
                    lastFilters.remove(instanceId)?.let { renderers[instanceId]?.updateFilter(it) }
                }
            }
            return
        }
        // When the worker is idle, the filter is queued directly and any stored entry is cleared.
        doUpdate(filter, instanceId)
        lastFilters.remove(instanceId)
    }

    /**
     * The renderer is looked up when the task runs, so a renderer disposed in the meantime is
     * skipped. If a different filter was stored while this one was queued, that filter is applied
     * afterwards, so the renderer ends on the newest one.
     */
    private fun doUpdate(filter: FilterEntity, instanceId: Long) {
        executor.submit {
            val renderer = renderers[instanceId]
            if (renderer != null) {
                renderer.updateFilter(filter)
                val lastFilter = lastFilters[instanceId]
                if (lastFilter != null && lastFilter != filter) {
                    renderer.updateFilter(lastFilter)
                }
            }
        }
    }

    /**
     * The preview is taken on the worker after every filter task queued before it, so it reflects
     * those filters; the result is posted back to the calling thread.
     */
    private fun getPreview(call: MethodCall, result: Result) {
        val renderer: Renderer
        try {
            renderer = getCurrentRenderer(call)
        } catch (e: Throwable) {
            result.error(null, e.message, null)
            return
        }

        val mainHandler = Handler()
        executor.submit {
            val preview = renderer.getPreview()
            mainHandler.post {
                result.success(preview)
            }
        }
    }

    /**
     * start and end are optional and passed on as null when absent. The call runs on the calling
     * thread, not the worker.
     */
    private fun startPlayback(call: MethodCall, result: Result) {
        val startPosition: Int? = call.argument("start")
        val endPosition: Int? = call.argument("end")

        val renderer: Renderer
        try {
            renderer = getCurrentRenderer(call)
        } catch (e: Throwable) {
            result.error(null, e.message, null)
            return
        }

        renderer.startPlayback(startPosition, endPosition)
        result.success(null)
    }

    /**
     * Runs on the calling thread for any renderer type; whether a photo renderer does anything
     * here depends on its own stopPlayback.
     */
    private fun stopPlayback(call: MethodCall, result: Result) {
        val renderer: Renderer
        try {
            renderer = getCurrentRenderer(call)
        } catch (e: Throwable) {
            result.error(null, e.message, null)
            return
        }

        renderer.stopPlayback()
        result.success(null)
    }

    /**
     * Only video renderers can pause; any other renderer type gets an "Operation not supported"
     * error.
     */
    private fun pausePlayback(call: MethodCall, result: Result) {
        val renderer: Renderer
        try {
            renderer = getCurrentRenderer(call)
        } catch (e: Throwable) {
            result.error(null, e.message, null)
            return
        }

        if (renderer !is VideoRenderer) {
            result.error(null, "Operation not supported: ${call.method}", null)
            return
        }

        renderer.pausePlayback()
        result.success(null)
    }

    /**
     * Like pausePlayback, this is limited to video renderers and runs on the calling thread.
     */
    private fun resumePlayback(call: MethodCall, result: Result) {
        val renderer: Renderer
        try {
            renderer = getCurrentRenderer(call)
        } catch (e: Throwable) {
            result.error(null, e.message, null)
            return
        }

        if (renderer !is VideoRenderer) {
            result.error(null, "Operation not supported: ${call.method}", null)
            return
        }

        renderer.resumePlayback()
        result.success(null)
    }

    /**
     * The renderer type is checked before the arguments. position and a buildable filter are
     * required, while cutPosition may be null and is passed on as is.
     */
    private fun showFilteredFrame(call: MethodCall, result: Result) {
        val renderer: Renderer
        try {
            renderer = getCurrentRenderer(call)
        } catch (e: Throwable) {
            result.error(null, e.message, null)
            return
        }

        if (renderer !is VideoRenderer) {
            result.error(null, "Operation not supported: ${call.method}", null)
            return
        }

        val position = call.argument<Int>("position")
        val cutPosition = call.argument<Int>("cutPosition")
        val filter = FilterBuilder.fromChannel(call)
        if (position == null || filter == null) {
            result.error(null, "Must provide position and filter", null)
            return
        }

        renderer.showFilteredFrame(position, filter, cutPosition)
        result.success(null)
    }

    /**
     * Here the arguments are checked before the type, so a photo renderer called without position
     * gets "Must provide position" rather than "Operation not supported".
     */
    private fun showFrame(call: MethodCall, result: Result) {
        val renderer: Renderer
        try {
            renderer = getCurrentRenderer(call)
        } catch (e: Throwable) {
            result.error(null, e.message, null)
            return
        }

        val position = call.argument<Int>("position")
        val cutPosition = call.argument<Int>("cutPosition")
        if (position == null) {
            result.error("", "Must provide position", null)
            return
        }

        if (renderer !is VideoRenderer) {
            result.error(null, "Operation not supported: ${call.method}", null)
            return
        }

        renderer.showFrame(position, cutPosition)
        result.success(null)
    }

    /**
     * Releases every renderer on the worker thread, where they draw, and waits for it; then their
     * textures. The worker thread stays for the next attach.
     */
    fun detach() {
        // get() blocks the caller until this task and every task queued before it have finished,
        // so no renderer is still drawing when its texture is released below.
        executor.submit {
            renderers.values.forEach { it.release() }
            renderers.clear()
        }.get()
        // Runs on the calling thread, after the renderers are gone; the init parameters are
        // cleared too, so old ids can no longer reach setSource.
        textures.values.forEach { it.release() }
        textures.clear()
        initParameters.clear()
    }

    companion object {
        const val TAG = "SurfaceChannelHandler"
    }
}
