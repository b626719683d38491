/*
 * Serves Flutter method-channel export requests on Android. Each call builds an image, animation
 * or video exporter from its arguments, runs it on a single background worker, then copies the
 * output into the gallery or opens a share chooser. Image requests answer their
 * MethodChannel.Result when the job ends. Animation and video requests answer at once and report
 * progress, completion and errors through the event sink captured in onListen. Video-type exports
 * also call back into Dart over the same method channel to fetch a filter for each frame time.
 * setup must run before any export call, because context, channel and assetLookup are lateinit,
 * and an attached Activity is needed to start share choosers.
 */
package school.motiondesign.crystaliq

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaCodecList
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.util.Log
import androidx.core.content.FileProvider
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import school.motiondesign.crystaliq.model.CropParametersBuilder
import school.motiondesign.crystaliq.model.FilterBuilder
import school.motiondesign.crystaliq.model.ResourceError
import school.motiondesign.crystaliq.model.SourceResource
import school.motiondesign.crystaliq.model.SourceType
import school.motiondesign.crystaliq.model.VideoResource
import school.motiondesign.crystaliq.model.WatermarkType
import school.motiondesign.crystaliq.rendering.AnimationExporter
import school.motiondesign.crystaliq.rendering.Exporter
import school.motiondesign.crystaliq.rendering.ImageExporter
import school.motiondesign.crystaliq.rendering.SourceExtractor
import school.motiondesign.crystaliq.rendering.VideoExporter
import school.motiondesign.crystaliq.rendering.VideoOutputExporter

/**
 * Acts both as the method-call handler and as the event-stream handler, so the sink stored in
 * onListen is the one the animation and video jobs write to.
 */
class ExporterChannelHandler : MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler {
    /**
     * Application context used to build exporters, resolve FileProvider URIs and run the media
     * scanner; set in setup.
     */
    private lateinit var context: Context
    /**
     * Kept so requestFilter can invoke getFilter on the Dart side while a video export runs.
     */
    private lateinit var channel: MethodChannel
    /**
     * Sink from the most recent onListen; animation and video jobs report only through it, so
     * those saves and shares expect a listener to be active.
     */
    private lateinit var channelSink: EventChannel.EventSink
    /**
     * Maps a source path to an asset key; passed to the source extractor when a video resource is
     * opened.
     */
    private lateinit var assetLookup: (String) -> String
    /**
     * Current Activity, or null while detached; share flows check it before replying and need it
     * to start the chooser.
     */
    private var activity: Activity? = null
    // Single worker with an unbounded queue: jobs run one at a time, in order, and none is dropped.
    private val executor = ThreadPoolExecutor(
            1, 1, 10, TimeUnit.SECONDS,
            LinkedBlockingQueue(),
            ThreadPoolExecutor.DiscardPolicy()
    )

    /**
     * Must run before the first export call, since the export paths read these lateinit fields and
     * would otherwise throw UninitializedPropertyAccessException.
     */
    fun setup(appContext: Context, channel: MethodChannel, assetLookup: (String) -> String) {
        this.context = appContext
        this.channel = channel
        this.assetLookup = assetLookup
    }

    fun onAttachToActivity(activity: Activity) {
        this.activity = activity
    }

    fun onDetachFromActivity() {
        this.activity = null
    }

    /**
     * Dispatches by method name. shareMessage and getMaxSupportedVideoSize run on the calling
     * thread; every other handler queues its work on the executor.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "shareImage" -> shareImage(call, result)
            "shareMessage" -> shareMessage(call, result)
            "shareAnimatedVideo" -> shareAnimation(call, result)
            "saveImage" -> saveImage(call, result)
            "saveAnimatedVideo" -> saveAnimation(call, result)
            "saveVideo" -> saveVideo(call, result)
            "shareVideo" -> shareVideo(call, result)
            "getMaxSupportedVideoSize" -> getMaxSupportedVideoSize(result)
            else -> result.notImplemented()
        }
    }

    fun detach() {

    }

    /**
     * A null sink leaves the previous one in place; a new non-null sink replaces the old one.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        if (events != null) { channelSink = events
        }
    }

    override fun onCancel(arguments: Any?) {
        channelSink.endOfStream()
    }

    /**
     * Replies with the largest width and height of the first H.264 encoder as a map with keys
     * width and height, or with an error carrying an empty code when no encoder or capability is
     * found.
     */
    private fun getMaxSupportedVideoSize(result: MethodChannel.Result) {
        try {
            // ALL_CODECS lists both encoders and decoders; the first encoder that handles video/avc
            // is the one exports use.
            val mediaCodecInfo = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
                    .find { it.isEncoder && it.supportedTypes.contains("video/avc") } ?: throw RuntimeException("Codec not found")
            val capabilities = mediaCodecInfo.getCapabilitiesForType("video/avc")
            // The two upper bounds are read from separate ranges, so the pair is a per-axis
            // maximum, not a size checked as a whole with isSizeSupported.
            val width = capabilities.videoCapabilities.supportedWidths.upper
            val height = capabilities.videoCapabilities.supportedHeights.upper
            Log.d(TAG, "getMaxSupportedVideoSize: width = ${capabilities.videoCapabilities.supportedWidths}, heights = ${capabilities.videoCapabilities.supportedHeights}")
            result.success(mapOf("width" to width, "height" to height))
        } catch (e: Throwable) {
            Log.d(TAG, "getMaxSupportedVideoSize: ", e)
            result.error("", e.message, e)
        }
    }

    /**
     * Reads and checks every argument, then opens the cropped source, capped at the exporter's
     * maximum texture size. A missing argument, an unknown enum name or an extraction failure is
     * thrown to the caller, which reports it.
     */
    private fun getImageExporter(call: MethodCall) : Exporter {
        val argSourceType = call.argument<String>("sourceType")
        val argSourcePath = call.argument<String>("sourcePath")
        val argOutWidth = call.argument<Int>("outWidth")
        val argOutHeight = call.argument<Int>("outHeight")
        val argCropParams = CropParametersBuilder.fromChannel(call)
        val argFilter = FilterBuilder.fromChannel(call)
        val argWatermark = call.argument<Int>("watermark")
        Log.d(TAG, "share: sourceType = $argSourceType, argSourcePath = $argSourcePath, " +
                "argOutWidth = $argOutWidth, argOutHeight = $argOutHeight, " +
                "argCropParams = $argCropParams, argFilter = $argFilter, " +
                "argWatermark = $argWatermark")
        if (argSourceType == null || argSourcePath == null || argOutWidth == null || argOutHeight == null
            || argCropParams == null || argFilter == null || argWatermark == null
        ) {
            throw IllegalArgumentException("Not all parameters are provided!")
        }
        // The name is taken after the last dot and upper-cased, so "SourceType.photo" and "photo"
        // both become "PHOTO". A name with no matching constant makes valueOf throw.
        val extractType = SourceType.valueOf(argSourceType.substringAfterLast('.').uppercase(Locale.getDefault()))
        val watermark = WatermarkType.valueOf(argWatermark)
        val exporter = ImageExporter(argOutWidth, argOutHeight, argFilter, watermark, context)
        val extractor = SourceExtractor()
        // The exporter is built before extraction because its maximum texture size bounds the
        // extracted source.
        when (val res = extractor.getSource(extractType, argSourcePath, argCropParams, exporter.getMaxTextureSize(), context)) {
            is ResourceError -> throw RuntimeException(res.message ?: "Resource extraction error")
            is SourceResource -> exporter.setSource(res)
        }
        return exporter
    }

    private fun shareImage(call: MethodCall, result: MethodChannel.Result) {
        // Bound to the thread that handles the method call, so posts from the worker come back to
        // that thread, where the Result is answered.
        val mainHandler = Handler()
        executor.submit {
            Log.d(TAG, "share: arguments = ${call.arguments}")
            try {
                // Runs on the single worker, so it waits behind any earlier save or share job.
                val exportedFile = getImageExporter(call).export()
                Log.d(TAG, "share: saved to File: ${exportedFile.absolutePath}")
                mainHandler.post {
                    // The Dart call completes before the chooser opens. With no Activity the call
                    // fails instead and nothing is shared.
                    if (activity == null) {
                        result.error("Activity is null", "Activity is null", null)
                        return@post
                    } else {
                        result.success(null)

                    }

                    // The authority must match a FileProvider the app declares, and the file must
                    // sit under one of its configured paths, or getUriForFile throws
                    // IllegalArgumentException.
                    val shareUri = FileProvider.getUriForFile(context, "me.crystaliq", exportedFile)

                    val share = Intent().apply {
                        action = Intent.ACTION_SEND
                        type = "image/jpg"
                        // The URI permission grants let the app picked in the chooser open the
                        // content URI without storage access of its own.
                        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        putExtra(Intent.EXTRA_STREAM, shareUri)
                    }
                    activity?.startActivity(Intent.createChooser(share, "Share image using"))
                }
            } catch (e: Exception) {
                mainHandler.post {
                    Log.e(TAG, "Share photo error", e)
                    // Only the top stack frame is sent as details, as a string, so the value stays
                    // encodable by the channel codec.
                    result.error("Share photo error", e.message, e.stackTrace.firstOrNull()?.toString())
                }
            }
        }
    }

    /**
     * Exports the image, copies it into DCIM/Camera under a timestamped name, and answers the call
     * only after the media scanner has indexed the copy.
     */
    private fun saveImage(call: MethodCall, result: MethodChannel.Result) {
        val mainHandler = Handler()
        executor.submit {
            try {
                val exportedFile = getImageExporter(call).export()

                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                val dirPic = File(dir.absolutePath + "/Camera")
                // Creates only the Camera folder itself; Kotlin's copyTo below also creates any
                // missing parent folders of the target.
                if (!dirPic.exists()) {
                    dirPic.mkdir()
                }

                // The millisecond timestamp keeps names distinct between saves, and because copyTo
                // is called with overwrite true, a name clash replaces the older file.
                val galleryFile = File("$dirPic/Crystaliq_${System.currentTimeMillis()}.jpg")
                val target = exportedFile.copyTo(galleryFile, true)
                Log.d(TAG, "save: exportedFile = ${exportedFile.absolutePath}")
                Log.d(TAG, "save: galleryFile = ${galleryFile.absolutePath}")
                Log.d(TAG, "save: target = ${target.absolutePath}")
                // The scan callback may arrive on another thread, so the reply is posted back
                // through mainHandler. A null uri means the copy was not indexed, and the call
                // fails.
                MediaScannerConnection.scanFile(
                        context, arrayOf(target.absolutePath), null,
                        object : MediaScannerConnection.OnScanCompletedListener {
                            override fun onScanCompleted(path: String?, uri: Uri?) {
                                mainHandler.post {
                                    Log.d(TAG, "save: after scan: $uri")
                                    if (uri != null) result.success(null)
                                    else {
                                        result.error("error scanning file", "Media scanner failed", null)
                                    }
                                }
                            }
                        })
            } catch (e: Exception) {
                mainHandler.post {
                    Log.e(TAG, "Save photo error", e)
                    result.error("Save photo error", e.message, e.stackTrace.firstOrNull()?.toString())
                }
            }
        }

    }

    /**
     * Runs on the calling thread with no export. A missing message is shared as empty text, and
     * the reply is sent before the chooser opens.
     */
    private fun shareMessage(call: MethodCall, result: MethodChannel.Result) {
        val argMessage = call.argument<String>("message")

        val share = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, argMessage ?: "")
        }
        if (activity == null) {
            result.error("Activity is null", "Activity is null", null)
            return
        } else {
            result.success(null)
        }
        activity?.startActivity(Intent.createChooser(share, "Share using"))
    }

    /**
     * Works like getImageExporter but adds the cut range and writes to Crystaliq.mp4 in the app's
     * files directory.
     */
    private fun getAnimationExporter(call: MethodCall) : AnimationExporter {
        val argSourcePath = call.argument<String>("sourcePath")
        val argOutWidth = call.argument<Int>("outWidth")
        val argOutHeight = call.argument<Int>("outHeight")
        val argCropParams = CropParametersBuilder.fromChannel(call)
        val argFilter = FilterBuilder.fromChannel(call)
        val argCutStart = call.argument<Int>("cutStart")
        val argCutEnd = call.argument<Int>("cutEnd")
        Log.d(TAG, "share: argSourcePath = $argSourcePath, " +
                "argOutWidth = $argOutWidth, argOutHeight = $argOutHeight, " +
                "argCropParams = $argCropParams, argFilter = $argFilter, " +
                "argCutStart = $argCutStart, argCutEnd = $argCutEnd")
        if (argSourcePath == null || argOutWidth == null || argOutHeight == null
            || argCropParams == null || argFilter == null
            || argCutStart == null || argCutEnd == null
        ) {
            throw IllegalArgumentException("Not all parameters are provided!")
        }
        // Same fixed path as getVideoExporter. Because the executor runs one job at a time, two
        // exports never write this file at once.
        val exportedPath = File("${context.filesDir.absolutePath}/Crystaliq.mp4")

        val exporter = AnimationExporter(argOutWidth, argOutHeight, argCutStart, argCutEnd,
            exportedPath.absolutePath, argFilter, context)

        val extractor = SourceExtractor()
        // The source type is fixed to PHOTO here; no sourceType argument is read on this path.
        when (val res = extractor.getSource(SourceType.PHOTO, argSourcePath, argCropParams, exporter.maxTextureSize, context)) {
            is ResourceError -> throw RuntimeException(res.message ?: "Resource extraction error")
            is SourceResource -> exporter.setSource(res)
        }

        return exporter
    }

    /**
     * Answers the call at once; the outcome reaches Dart only through the event sink.
     */
    private fun saveAnimation(call: MethodCall, result: MethodChannel.Result) {
        val mainHandler = Handler()
        result.success(null)
        executor.submit {
            try {
                val exporter = getAnimationExporter(call)

                // A null path means exportToVideo already sent the error on the sink, so nothing
                // more is sent here.
                val exportedPath = exportToVideo(exporter, mainHandler)
                Log.d(TAG, "saveAnimation: exportedPath = ${exportedPath?.absolutePath}")

                if(exportedPath != null) {
                    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    val dirPic = File(dir.absolutePath + "/Camera")
                    if (!dirPic.exists()) {
                        dirPic.mkdir()
                    }

                    val galleryFile = File("$dirPic/Crystaliq_${System.currentTimeMillis()}.mp4")
                    val target = exportedPath.copyTo(galleryFile, true)
                    MediaScannerConnection.scanFile(
                            context, arrayOf(target.absolutePath), null,
                            object : MediaScannerConnection.OnScanCompletedListener {
                                override fun onScanCompleted(path: String?, uri: Uri?) {
                                    mainHandler.post {
                                        // The private output is deleted only after the scan, once
                                        // the gallery copy exists.
                                        exportedPath.delete()
                                        Log.d(TAG, "save: after scan: $uri")
                                        // Unlike saveVideo, a failed scan is reported as a success
                                        // event carrying the error text, so Dart must tell the two
                                        // outcomes apart by the message.
                                        if (uri != null) channelSink.success("onExport: video saved!")
                                        else {
                                            channelSink.success("error scanning file: Media scanner failed")
                                        }
                                    }
                                }
                            })
                }
            } catch (e: Exception) {
                mainHandler.post {
                    Log.e(TAG, "Save animation error", e)
                    channelSink.error("Save animation error", e.message, e.stackTrace.firstOrNull()?.toString())
                }
            }
        }
    }

    /**
     * Follows saveAnimation up to the export, then shares the private file directly instead of
     * copying it to the gallery; that file is not deleted here.
     */
    private fun shareAnimation(call: MethodCall, result: MethodChannel.Result) {
        val mainHandler = Handler()
        result.success(null)
        executor.submit {
            try {
                val exporter = getAnimationExporter(call)
                val exportedPath = exportToVideo(exporter, mainHandler)
                Log.d(TAG, "shareAnimation: exportedPath = ${exportedPath?.absolutePath}")

                if(exportedPath != null) {
                    mainHandler.post {
                        // A missing Activity is reported on the sink; otherwise the success event
                        // is sent before the chooser starts.
                        if (activity == null) {
                            channelSink.error("Activity is null", "Activity is null", null)
                            return@post
                        } else {
                            channelSink.success("onExport: video saved!")
                        }

                        val shareUri = FileProvider.getUriForFile(context, "me.crystaliq", exportedPath)

                        val share = Intent().apply {
                            action = Intent.ACTION_SEND
                            type = "video/*"
                            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                            putExtra(Intent.EXTRA_STREAM, shareUri)
                        }
                        activity?.startActivity(Intent.createChooser(share, "Share video using"))
                    }
                }
            } catch (e: Exception) {
                mainHandler.post {
                    Log.e(TAG, "Share animation error", e)
                    channelSink.error("Share animation error", e.message, e.stackTrace.firstOrNull()?.toString())
                }
            }

        }
    }


    /**
     * Builds a video exporter from the "path" argument, the cut range and the filter. Unlike the
     * image and animation paths, no crop parameters are read.
     */
    private fun getVideoExporter(call: MethodCall) : VideoExporter {
        val argSourcePath = call.argument<String>("path")
        val argOutWidth = call.argument<Int>("outWidth")
        val argOutHeight = call.argument<Int>("outHeight")
        val argFilter = FilterBuilder.fromChannel(call)
        val argCutStart = call.argument<Int>("cutStart")
        val argCutEnd = call.argument<Int>("cutEnd")
        Log.d(TAG, "share: argSourcePath = $argSourcePath, " +
                "argOutWidth = $argOutWidth, argOutHeight = $argOutHeight, " +
                "argFilter = $argFilter, " +
                "argCutStart = $argCutStart, argCutEnd = $argCutEnd")
        if (argSourcePath == null || argOutWidth == null || argOutHeight == null
            || argFilter == null
            || argCutStart == null || argCutEnd == null
        ) {
            throw IllegalArgumentException("Not all parameters are provided!")
        }
        // Shares its output path with the animation exports, relying on the single worker to keep
        // writes apart.
        val exportedPath = File("${context.filesDir.absolutePath}/Crystaliq.mp4")

        val extractor = SourceExtractor()
        // loopVideo is false. Any result that is not a ResourceError is cast to VideoResource, and
        // a cast failure throws ClassCastException, which the caller's catch reports.
        val videoResource = when (val res = extractor.getVideoResource(argSourcePath, getAssetKey=assetLookup, context=context, loopVideo = false)) {
            is ResourceError -> throw RuntimeException(res.message ?: "Resource extraction error")
            else -> res as VideoResource
        }

        return VideoExporter(argOutWidth, argOutHeight, argCutStart, argCutEnd,
            videoResource, exportedPath.absolutePath, argFilter, context)
    }


    /**
     * Same save flow as saveAnimation for a video source, except that a failed scan is sent as a
     * sink error.
     */
    private fun saveVideo(call: MethodCall, result: MethodChannel.Result) {
        val mainHandler = Handler()
        result.success(null)
        // Uses execute where the other jobs use submit. Anything thrown outside the try below goes
        // to the worker's uncaught-exception handler instead of being held in a Future nobody
        // reads.
        executor.execute {
            try {
                val exporter = getVideoExporter(call)
                val exportedPath = exportToVideo(exporter, mainHandler)
                Log.d(TAG, "saveVideo: exportedPath = ${exportedPath?.absolutePath}")

                if (exportedPath != null) {
                    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    val dirPic = File(dir.absolutePath + "/Camera")
                    if (!dirPic.exists()) {
                        dirPic.mkdir()
                    }

                    val galleryFile =
                            File("$dirPic/Crystaliq_${System.currentTimeMillis()}.mp4")
                    val target = exportedPath.copyTo(galleryFile, true)
                    MediaScannerConnection.scanFile(
                            context, arrayOf(target.absolutePath), null,
                            object : MediaScannerConnection.OnScanCompletedListener {
                                override fun onScanCompleted(path: String?, uri: Uri?) {
                                    mainHandler.post {
                                        exportedPath.delete()
                                        Log.d(TAG, "save: after scan: $uri")
                                        if (uri != null) channelSink.success("onExport: video saved!")
                                        else {
                                            channelSink.error("error scanning file", "Media scanner failed", null)
                                        }
                                    }
                                }
                            })
                }
            } catch (e: Exception) {
                mainHandler.post {
                    Log.e(TAG, "saveVideo error", e)
                    channelSink.error("SaveVideoError", e.message, e.stackTrace.firstOrNull()?.toString())
                }
            }
        }
    }

    /**
     * Shares the exported video from the private files directory; failures are logged and sent
     * under the same codes saveVideo uses.
     */
    private fun shareVideo(call: MethodCall, result: MethodChannel.Result) {
        val mainHandler = Handler()
        result.success(null)
        executor.execute {
            try {
                val exporter = getVideoExporter(call)
                val exportedPath = exportToVideo(exporter, mainHandler)
                Log.d(TAG, "shareVideo: exportedPath = ${exportedPath?.absolutePath}")

                if (exportedPath != null) {
                    mainHandler.post {
                        if (activity == null) {
                            channelSink.error("Activity is null", "Activity is null", null)
                            return@post
                        } else {
                            channelSink.success("onExport: video saved!")
                        }

                        val shareUri = FileProvider.getUriForFile(context, "me.crystaliq", exportedPath)

                        val share = Intent().apply {
                            action = Intent.ACTION_SEND
                            type = "video/*"
                            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                            putExtra(Intent.EXTRA_STREAM, shareUri)
                        }
                        activity?.startActivity(Intent.createChooser(share, "Share video using"))
                    }
                }
            } catch (e: Exception) {
                mainHandler.post {
                    Log.e(TAG, "saveVideo error", e)
                    channelSink.error("SaveVideoError", e.message, e.stackTrace.firstOrNull()?.toString())
                }
            }
        }
    }

    /**
     * Asks Dart for the filter at a frame time. The call is posted to the main thread, where
     * channel calls are made, and the reply arrives later without blocking the exporter's thread.
     */
    private fun requestFilter(frameTime: Long, mainHandler: Handler, exporter: VideoOutputExporter) {
        mainHandler.post {
            // The frame time is sent as a Double, so 1500L arrives on the Dart side as 1500.0.
            channel.invokeMethod("getFilter", frameTime.toDouble(), object : MethodChannel.Result{
                override fun notImplemented() {
                    Log.d(TAG, "requestFilter: notImplemented: ")
                }

                // notImplemented and error only log; updateFilter is not called for this request.
                override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                    Log.d(TAG, "requestFilter: error: $errorMessage")
                }

                override fun success(result: Any?) {
                    Log.d(TAG, "requestFilter: success: $result")
                    // A reply that is not a map makes this cast throw on the main thread. A map
                    // that FilterBuilder cannot convert yields null, which throws just below.
                    val newFilter = FilterBuilder.fromChannelMap(result as Map<String, Any?>)
                    Log.d(TAG, "requestFilter: success: $newFilter")
                    if (newFilter == null) {
                        throw RuntimeException("requestFilter: can't convert filter from arguments: $result")
                    }
                    exporter.updateFilter(newFilter)
                }
            })
        }
    }

    /**
     * Wires progress messages and per-frame filter requests to Dart, runs the export synchronously
     * on the worker thread and always disposes the exporter. Returns the output file, or null
     * after the failure has been reported on the sink.
     */
    private fun exportToVideo(exporter: VideoOutputExporter, mainHandler: Handler): File? {
        var exportedPath : File? = null
        try {
            exporter.setSendMessage { message ->
                if (this::channelSink.isInitialized) {
                    mainHandler.post {
                        channelSink.success(message)
                    }
                }
            }
            exporter.setRequestFilter { frameTime ->
                requestFilter(frameTime, mainHandler, exporter)
            }
            // Blocks until the export finishes; the message and filter callbacks set above may
            // fire while it runs.
            exportedPath = exporter.export()
        } catch (e: Exception) {
            mainHandler.post {
                Log.e(TAG, "Save animation error", e)
                // Every failure inside the export is reported under this one code, whether the
                // source was an animation or a video.
                channelSink.error("Save animation error", e.message, null)
            }
        } finally {
            // Runs on success and failure alike, so the exporter is released before the file is
            // copied or shared.
            exporter.dispose()
        }
        return exportedPath
    }

    companion object {
        private const val TAG = "ExporterChannelHandler"
    }
}
