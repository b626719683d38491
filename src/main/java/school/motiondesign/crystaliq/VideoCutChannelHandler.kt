/*
 * Answers a Flutter method channel with a video's size, length, rotation and JPEG thumbnail
 * frames, looking each video up by an id string. onMethodCall routes by method name.
 * getVideoMetadata and getVideoFrameAt do their work on the single-worker executor and post their
 * answers back through a Handler on the calling thread, while getVideoFrames decodes on the
 * calling thread itself. Each request opens its own MediaMetadataRetriever through
 * getMetadataRetriever and releases it when done. setup must run before any call that reads
 * applicationContext.
 */
package school.motiondesign.crystaliq

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import school.motiondesign.crystaliq.model.ResourceError
import school.motiondesign.crystaliq.model.VideoResource
import school.motiondesign.crystaliq.rendering.SourceExtractor
import top.kikt.imagescanner.core.utils.Android30DbUtils

class VideoCutChannelHandler : MethodChannel.MethodCallHandler {

	/**
	 * Set only by setup; reading it earlier throws UninitializedPropertyAccessException.
	 */
	private lateinit var applicationContext: Context
	/**
	 * Single worker with an unbounded queue, so every task runs, one at a time, and answers its
	 * result.
	 */
	private val executor = ThreadPoolExecutor(
		1,
		1,
		10L,
		TimeUnit.SECONDS,
		LinkedBlockingQueue(),
		ThreadPoolExecutor.DiscardPolicy()
	)

	fun setup(applicationContext: Context) {
		this.applicationContext = applicationContext
	}

	/**
	 * checkVideoAvailable, loadVideo and cancelLoadVideo answer fixed values at once, and unknown
	 * names answer notImplemented.
	 */
	override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
		when (call.method) {
			"getVideoMetadata" -> getVideoMetadata(call, result)
			"checkVideoAvailable" -> checkVideoAvailable(call, result)
			"getVideoFrames" -> getVideoFrames(call, result)
			"getVideoFrameAt" -> getVideoFrameAt(call, result)
			"loadVideo" -> loadVideo(call, result)
			"cancelLoadVideo" -> cancelLoadVideo(call, result)
			else -> result.notImplemented()
		}
	}

	private fun getVideoMetadata(call: MethodCall, result: MethodChannel.Result) {
		val videoId = call.argument<String>("videoId")
		if (videoId == null) {
			result.error("", "videoId is null", null)
			return
		}
		// A Handler built with no arguments binds to this thread's Looper, so the posted result
		// calls run back here rather than on the executor worker.
		val mainThreadHandler = Handler()

		// The retriever is tried first; a null from it, whether the source failed to open or a key
		// was missing, falls back to a MediaStore row.
		executor.execute {
			val metadata = getVideoMetadataFromRetriever(videoId)
				?: run {
					Log.d(TAG, "getVideoMetadata: fallback to MediaDB")
					getVideoMetadataFromDB(videoId)
				}
			if (metadata == null) {
				mainThreadHandler.post {
					Log.e(TAG, "getVideoMetadata: unable to retrieve video metadata for [$videoId]")
					// When both sources fail, the caller gets an all-zero map instead of an error.
					result.success(mapOf("duration" to 0, "width" to 0, "height" to 0, "orientation" to 0))
				}
				return@execute
			}
			mainThreadHandler.post {
				result.success(mapOf("duration" to metadata.duration, "width" to metadata.width, "height" to metadata.height, "orientation" to metadata.orientation))
			}
		}
	}

	@Suppress("DEPRECATION")
	private fun getVideoMetadataFromRetriever(videoId: String): VideoMetadata? {
		// Catching Throwable turns an unresolvable id or a bad data source into null, so the
		// database fallback still runs.
		val metadataRetriever: MediaMetadataRetriever? = try {
			getMetadataRetriever(videoId)
		} catch (e: Throwable) {
			Log.e(TAG, "getVideoMetadataFromRetriever: ${e.message}", e)
			null
		}
		metadataRetriever ?: return null

		// The retriever is released on every return, a missing key's too.
		try {
			val duration = metadataRetriever
				.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: return null
			val width = metadataRetriever
				.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: return null
			val height = metadataRetriever
				.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: return null
			val orientation = metadataRetriever
				.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt() ?: return null
			Log.d(TAG, "getVideoMetadataFromRetriever: duration = $duration, videoSize = ($width*$height), orientation = $orientation")
			return VideoMetadata(duration.toInt(), width, height, orientation)
		} finally {
			metadataRetriever.release()
		}
	}

	private fun dbKeys(): Array<String> {
		return arrayOf(
			MediaStore.Video.VideoColumns.WIDTH,
			MediaStore.Video.VideoColumns.HEIGHT,
			MediaStore.Video.VideoColumns.ORIENTATION,
			MediaStore.Video.VideoColumns.DURATION,
		)
	}

	private fun getVideoMetadataFromDB(videoId: String): VideoMetadata? {
		var metadata: VideoMetadata?  = null

		val projection = dbKeys().distinct().toTypedArray()
		val cr = applicationContext.contentResolver
		val selection = "${MediaStore.Video.VideoColumns._ID} = ?"
		val selectionArgs = arrayOf(videoId)
		// The id is bound through selectionArgs rather than spliced into the SQL text, and only
		// the external Files table is queried.
		val cursor = cr.query(MediaStore.Files.getContentUri("external"), projection, selection, selectionArgs, null)
		cursor?.use { c ->
			if (c.moveToNext()) {
				val duration = Android30DbUtils.getLong(c, MediaStore.Video.VideoColumns.DURATION)
				val width = Android30DbUtils.getInt(c, MediaStore.Video.VideoColumns.WIDTH)
				val height = Android30DbUtils.getInt(c, MediaStore.Video.VideoColumns.HEIGHT)
				val orientation = Android30DbUtils.getInt(c, MediaStore.Video.VideoColumns.ORIENTATION)
				metadata = VideoMetadata(duration.toInt(), width, height, orientation)
				c.close()

				Log.d(TAG, "getVideoMetadataFromDB: duration = $duration, videoSize = ($width*$height), orientation = $orientation")
			} else {
				c.close()
			}
		}
		return metadata
	}

	/**
	 * Unlike the other two readers, this one decodes every frame on the calling thread before
	 * answering.
	 */
	private fun getVideoFrames(call: MethodCall, result: MethodChannel.Result) {
		val videoId = call.argument<String>("videoId")
		val count = call.argument<Int>("count")
		val start = call.argument<Int>("start")
		val end = call.argument<Int>("end")
		if (videoId == null || count == null || start == null || end == null) {
			Log.e(TAG, "getVideoFrames: Not all arguments provided")
			result.error("", "Not all arguments provided", null)
			return
		}
		val metadataRetriever: MediaMetadataRetriever? = try {
			getMetadataRetriever(videoId)
		} catch (e: Throwable) {
			Log.e(TAG, "getVideoFrames: ${e.message}", e)
			// The error is answered here, and the null makes the next line return without a second
			// answer.
			result.error(null, e.message, null)
			null
		}
		metadataRetriever ?: return
		try {
			val videoDuration =
				if (start == -1 && end == -1)
					metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
				else (end - start).toLong()
			// A count of 0 throws ArithmeticException. A span shorter than count gives a step of 0,
			// which step() rejects. Those and a frame that can't be taken answer an error.
			val frameDuration = videoDuration / count
			val videoStart = if (start == -1) 0L else start.toLong()

			// One evenly spaced timestamp per requested frame
			getFramesSync(
				LongRange(
					videoStart,
					videoDuration + videoStart - frameDuration
				).step(frameDuration),
				metadataRetriever,
				result
			)
		} catch (e: Exception) {
			Log.e(TAG, "getVideoFrames: ${e.message}", e)
			// Only this failure path releases the retriever here; on success getFramesSync
			// releases it.
			metadataRetriever.release()
			result.error("", e.message, null)
		}
	}

	/**
	 * Reads every timestamp in order from one retriever into a fixed 150 by 150 size. Any
	 * exception escapes to getVideoFrames, which releases the retriever and answers an error, so
	 * no partial list is ever sent.
	 */
	private fun getFramesSync(
		frameTimes: LongProgression,
		retriever: MediaMetadataRetriever,
		result: MethodChannel.Result
	) {
		val allFramesStartTime = System.currentTimeMillis()
		val list = ArrayList<ByteArray>(10)
		for (time in frameTimes) {
			val frameStartTime = System.currentTimeMillis()
			Log.d(TAG, "getVideoFrames: time = $time")
			val scaledFrame = getScaledFrame(retriever, time, Size(150, 150), frameStartTime)
			Log.d(TAG, "getVideoFrames: time = $time, duration = ${System.currentTimeMillis() - frameStartTime}")
			list.add(scaledFrame)
		}
		Log.d(TAG, "getVideoFrames: all frames duration = ${System.currentTimeMillis() - allFramesStartTime}")
		retriever.release()
		result.success(list)
	}

	private fun getVideoFrameAt(call: MethodCall, result: MethodChannel.Result) {
		val videoId = call.argument<String>("videoId")
		// The time arrives as a Double in milliseconds and is truncated by toLong.
		val timestamp = call.argument<Double>("time")
		val width = call.argument<Int>("width")
		val height = call.argument<Int>("height")
		if (videoId == null || timestamp == null || width == null || height == null) {
			result.error("", "Not all arguments provided", null)
			return
		}
		val mainThreadHandler = Handler()

		executor.execute {
			Log.d(TAG, "getVideoFrameAt: timestamp = ${timestamp.toLong()}, size = ($width*$height)")
			val metadataRetriever: MediaMetadataRetriever? = try {
				getMetadataRetriever(videoId)
			} catch (e: Throwable) {
				Log.e(TAG, "getVideoFrameAt: ${e.message}", e)
				mainThreadHandler.post {
					result.error(null, e.message, null)
				}
				null
			}
			metadataRetriever ?: return@execute
			try {
				val frameStartTime = System.currentTimeMillis()
				val scaledFrame = getScaledFrame(metadataRetriever, timestamp.toLong(), Size(width, height), frameStartTime)
				mainThreadHandler.post {
					result.success(scaledFrame)
				}
			} catch (e: Throwable) {
				Log.e(TAG, "getVideoFrameAt: ", e)
				mainThreadHandler.post { result.error("", e.message, null) }
			} finally {
				// The retriever is released after both the success path and the error path, once
				// the result has been queued.
				metadataRetriever.release()
			}
		}
	}

	private fun checkVideoAvailable(call: MethodCall, result: MethodChannel.Result) {
		result.success(true)
	}

	private fun loadVideo(call: MethodCall, result: MethodChannel.Result) {
		result.success(true)
	}

	private fun cancelLoadVideo(call: MethodCall, result: MethodChannel.Result) {
		result.success(null)
	}

	/**
	 * Turns SourceExtractor exceptions into a ResourceError, so a thrown lookup and a not-found
	 * resource both raise the same ResourceNotFound RuntimeException. A resource of any other kind
	 * raises a separate error.
	 */
	private fun getMetadataRetriever(videoId: String): MediaMetadataRetriever {
		val resource = try {
			SourceExtractor().getVideoResource(videoId, applicationContext)
		} catch (e: Throwable) {
			ResourceError(e.message)
		}

		Log.d(TAG, "getMetadataRetriever: resource = $resource")
		if (resource is ResourceError) throw RuntimeException("ResourceNotFound: ${resource.message}")
		if (resource !is VideoResource) throw RuntimeException("Resource is not a video file")

		return MediaMetadataRetriever().apply {
			try {
				setDataSource(applicationContext, resource.fileUri)
			} catch (e: Exception) {
				// Releasing before the rethrow means a caller never receives a retriever whose
				// source failed to open.
				release()
				throw e
			}
		}
	}

	private fun getScaledFrame(
		retriever: MediaMetadataRetriever,
		positionMs: Long,
		size: Size,
		startTime: Long
	): ByteArray {
		val byteStream = ByteArrayOutputStream()
		// Retriever times are in microseconds, hence the factor of 1000. From API 27,
		// OPTION_CLOSEST_SYNC returns the nearest sync frame, so the image may come from a little
		// before or after positionMs. The scaled call fits the frame within the size and keeps its
		// aspect ratio, whereas createScaledBitmap on older APIs stretches the frame to exactly
		// width by height.
		val frameAtTime =
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
				retriever.getScaledFrameAtTime(positionMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, size.width, size.height)
			else
				Bitmap.createScaledBitmap(retriever.getFrameAtTime(positionMs * 1000)!!, size.width, size.height, true)

		Log.d(TAG, "getScaledFrame: frameAtTime = $positionMs, frameSize = (${frameAtTime?.width}*${frameAtTime?.height}), duration = ${System.currentTimeMillis() - startTime}")
		// JPEG at quality 100. A null frame throws NullPointerException, which every caller
		// catches and answers as an error.
		frameAtTime!!.compress(Bitmap.CompressFormat.JPEG, 100, byteStream)

		val byteArray = byteStream.toByteArray()
		byteStream.close()
		return byteArray
	}

	fun detach() {
	}

	companion object {
		private const val TAG = "VideoCutChannelHandler"
	}

	/**
	 * Duration is in milliseconds, and orientation is the rotation value from the retriever or the
	 * ORIENTATION column from MediaStore.
	 */
	private data class VideoMetadata(
		val duration: Int,
		val width: Int,
		val height: Int,
		val orientation: Int
	)
}
