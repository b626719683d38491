/*
 * Serves a Flutter method channel that creates textures, attaches video renderers to them, and
 * starts, stops and frees them, each one identified by the texture id that "init" returns. setup
 * must run first, because it supplies the context, texture registry, asset lookup and main-thread
 * executor that the later calls read. The expected order for each id is init, then setSource, then
 * startPlayback or stopPlayback, then dispose. textures, sizes and renderers are concurrent maps
 * keyed by that id and shared between the calling thread and the single worker thread. Replies to
 * setSource and dispose are posted back through a Handler, while the other calls answer before
 * they return.
 */
package school.motiondesign.crystaliq

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.android.gms.common.util.concurrent.HandlerExecutor

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.view.TextureRegistry

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import school.motiondesign.crystaliq.model.ResourceError
import school.motiondesign.crystaliq.model.SourceType
import school.motiondesign.crystaliq.rendering.Renderer
import school.motiondesign.crystaliq.rendering.SourceExtractor
import school.motiondesign.crystaliq.rendering.VideoRenderer

class VideoPlayerChannelHandler: MethodCallHandler {

    /**
     * Entries are added by init and removed only by dispose or detach, so a lookup here fails once
     * an id has been disposed.
     */
    private val textures = ConcurrentHashMap<Long, TextureRegistry.SurfaceTextureEntry>()
    /**
     * One worker with an unbounded queue, so submitted tasks run one at a time and none is
     * dropped.
     */
    private val executor = ThreadPoolExecutor(1, 1,
            10, TimeUnit.SECONDS, LinkedBlockingQueue(),
            ThreadPoolExecutor.DiscardPolicy())

    private var sourceType: SourceType? = null

    /**
     * These four are set only by setup, so any channel call that reaches them before setup throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    private lateinit var textureRegistry: TextureRegistry
    private lateinit var assetLookup: (String) -> String
    private lateinit var playerExecutor: Executor

    /**
     * The width and height that "init" gave each texture, keyed by texture id.
     */
    private val sizes = ConcurrentHashMap<Long, Pair<Int, Int>>()

    private val renderers = ConcurrentHashMap<Long, Renderer>()

    fun setup(applicationContext: Context,
              textureRegistry: TextureRegistry,
              assetLookup: (String) -> String) {
        context = applicationContext
        this.textureRegistry = textureRegistry
        this.assetLookup = assetLookup
        // Both branches give an executor that runs work on the main looper, and it is passed to
        // each VideoRenderer.
        playerExecutor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            context.mainExecutor
        }  else {
            HandlerExecutor(Looper.getMainLooper())
        }
    }

    /**
     * Releases every renderer and then every texture, as dispose does for one id. The worker
     * thread stays for the next attach.
     */
    fun detach() {
        renderers.values.forEach { it.release() }
        renderers.clear()
        textures.values.forEach { it.release() }
        textures.clear()
        sizes.clear()
    }

    /**
     * Returns null until setSource has finished for that id, and again after dispose or detach.
     */
    private fun getCurrentRenderer(id: Long) = renderers[id]

    override fun onMethodCall(call: MethodCall, result: Result) {

        when (call.method) {

            "init" -> performInit(call, result)
            "setSource" -> setSource(call, result)
            "startPlayback" -> startPlayback(call, result)
            "stopPlayback" -> stopPlayback(call, result)
            "dispose" -> dispose(call, result)
            else -> {
                // Method names outside the five handled here get notImplemented, which the Dart
                // side sees as a missing-plugin error.
                result.notImplemented()
            }

        }

    }

    /**
     * Width and height are stored for the texture, so setSource builds its renderer at the size
     * given by the init that made it.
     */
    private fun performInit(call: MethodCall, result: Result) {
        val source = call.argument<String>("source")
        val width = call.argument<Int>("width")
        val height = call.argument<Int>("height")
        if (source == null || width == null || height == null) {
            result.error("Should provide texture size!!!", null, null)
            return
        }
        // The source type is the text after the last dot, uppercased: "SourceType.video" gives VIDEO.
        sourceType = SourceType.valueOf(source
                .substringAfterLast('.')
                .uppercase(Locale.getDefault()))
        // Each init makes a new texture, so calling it twice gives two ids, and the new id becomes
        // the key for textures, sizes and later renderers. For width 1280 and height 720, sizes
        // holds (1280, 720) and the buffer is sized 1280 by 720.
        val textureEntry = textureRegistry.createSurfaceTexture()
        sizes[textureEntry.id()] = Pair(width, height)
        textures[textureEntry.id()] = textureEntry
        textureEntry.surfaceTexture()
                .setDefaultBufferSize(width, height)

        Log.d(TAG, "performInit: created texture with textureId = ${textureEntry.id()}, size = ($width * $height)")
        result.success(textureEntry.id())
    }

    private fun dispose(call: MethodCall, result: Result) {

        // The id arrives from the channel as an Int and is widened to Long to match the map keys.
        val disposeId = call.argument<Int>("id")?.toLong()

        if (disposeId == null) {
            result.error(null, "Should specify renderer id", null)
            return
        }

        // The no-argument Handler binds to the Looper of the calling thread, so the delayed block
        // below runs on that same thread.
        val handler = Handler()

        Log.d(TAG, "dispose: disposeId = $disposeId")
        val renderer = renderers[disposeId]
        Log.d(TAG, "dispose: release renderer id = $disposeId, found = ${renderer?.getTextureId()}")

        // The renderer is released at once on this thread, before the texture it draws to.
        renderer?.let {
            it.release()
            renderers.remove(disposeId)
        }

        // Even with zero delay, the texture release and the reply wait behind messages already
        // queued on this looper, so the reply comes only after the renderer release has returned.
        // An id with no texture still gets success.
        handler.postDelayed({
            val textureEntry = textures[disposeId]
            Log.d(TAG, "dispose: release textureEntry $disposeId, texture = ${textureEntry?.id()}")
            textureEntry?.let {
                it.release()
                textures.remove(disposeId)
                sizes.remove(disposeId)

            }
            result.success(null)
        }, 0)

    }

    private fun setSource(call: MethodCall, result: Result) {

        val id = call.argument<Int>("id")?.toLong()

        if (id == null) {
            result.error(null, "Should specify renderer id", null)
            return
        }

        val path = call.argument<String>("path")
        val loopVideo = call.argument<Boolean>("loopVideo")

        if (path == null || loopVideo == null) {
            result.error("Should provide sourceType and crop parameters!!", null, null)
            return
        }

        Log.d(TAG,
                "setSource: id = $id, source = $sourceType, path = [$path]")

        // Created on the calling thread so that every reply from the worker task is posted back to
        // that thread.
        val mainHandler = Handler()

        // Wraps an error reply as a Runnable, so the worker hands it to mainHandler instead of
        // answering from the worker thread.
        class ErrorHandler(val message: String?) : Runnable {
            override fun run() {
                result.error(null, message, null)
            }
        }

        // Renderer creation and source extraction run off the calling thread; the result is
        // answered only from inside this task, a failure too.
        executor.submit {

            val textureEntry = textures[id]
            val size = sizes[id]

            // Happens when dispose ran between this call and the task, or when the id never came
            // from init.
            if (textureEntry == null || size == null) {
                mainHandler.post(ErrorHandler("Texture with id $id not found"))
                return@submit
            }

            // Uses the size from the texture's init call, and the same executor is passed on to
            // the renderer.
            val renderer = try {
                VideoRenderer(textureEntry,
                    size.first,
                    size.second,
                    context,
                    executor,
                    playerExecutor,
                    { m -> Log.d(TAG, "VideoRenderer: $m") })
            } catch (e: Throwable) {
                mainHandler.post(ErrorHandler(e.message))
                return@submit
            }

            Log.d(TAG, "setSource: renderer created ${renderer.getTextureId()}")

            // Any exception thrown by extraction is folded into a ResourceError, so both kinds of
            // failure share the release and reply below.
            val resOrError = try {
                SourceExtractor().getVideoResource(path, loopVideo, context, assetLookup)
            } catch (e: Throwable) {
                ResourceError(e.message)
            }

            if (resOrError is ResourceError) {
                val errorMessage = resOrError.message
                renderer.release() //Avoiding memory leaks
                mainHandler.post(ErrorHandler(errorMessage ?: "resource extraction error"))
                return@submit
            }

            try {
                renderer.setSource(resOrError)
            } catch (e: Throwable) {
                // A renderer that fails to take the source is released and never stored, so the id
                // keeps whatever renderer it had before.
                renderer.release()
                mainHandler.post(ErrorHandler(e.message))
                return@submit
            }

            // Stored only after setSource succeeds; startPlayback and stopPlayback depend on this
            // entry. A renderer it replaces for the same id is released.
            renderers.put(id, renderer)?.release()
            // success is also posted to the calling thread's looper, so every setSource reply
            // arrives on that thread.
            mainHandler.post {
                result.success(null)
            }
        }
    }

    private fun startPlayback(call: MethodCall, result: Result) {

        val id = call.argument<Int>("id")?.toLong()

        if (id == null) {
            result.error(null, "Should specify renderer id", null)
            return
        }

        val renderer = getCurrentRenderer(id)
        if (renderer == null) {
            result.error(null, "Renderer with id $id is not initialised!!", null)
            return
        }

        // Called directly on the calling thread, not on the worker. It is therefore not ordered
        // behind a setSource still queued for the same id, and such a call finds no renderer and
        // gets an error.
        renderer.startPlayback(null, null)
        result.success(null)

    }

    private fun stopPlayback(call: MethodCall, result: Result) {

        val id = call.argument<Int>("id")?.toLong()

        if (id == null) {
            result.error(null, "Should specify renderer id", null)
            return
        }

        val renderer = getCurrentRenderer(id)
        if (renderer == null) {
            result.error(null, "Renderer with id $id is not initialised!!", null)
            return
        }

        // As in startPlayback, this acts only on a renderer already stored, and the reply is sent
        // before returning.
        renderer.stopPlayback()
        result.success(null)

    }

    companion object {
        /**
         * Tag for every Log.d line in this class.
         */
        const val TAG = "VideoPlayerChannelHandler"
    }

}
