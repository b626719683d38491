/*
 * Turns a source type and id into a SourceResource that rendering can use. Photo ids that start
 * with "home" come from bundled drawables. Other photo ids are looked up in MediaStore, decoded
 * from their file path, scaled down to fit the texture limit and tagged with a rotation taken from
 * EXIF. Video resources come either from asset keys or from MediaStore video paths. Photo failures
 * are returned as ResourceError, while the video-path lookups let their exceptions propagate.
 */
package school.motiondesign.crystaliq.rendering

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlin.math.roundToInt
import school.motiondesign.crystaliq.R
import school.motiondesign.crystaliq.model.BitmapResource
import school.motiondesign.crystaliq.model.CropParameters
import school.motiondesign.crystaliq.model.ResourceError
import school.motiondesign.crystaliq.model.SourceResource
import school.motiondesign.crystaliq.model.SourceType
import school.motiondesign.crystaliq.model.VideoResource

class SourceExtractor {

    fun getSource(
        sourceType: SourceType,
        id: String,
        cropParameters: CropParameters,
        maxTextureSize: Int,
        context: Context
    ): SourceResource {
        // Only PHOTO produces a resource here; VIDEO and CAMERA throw NotImplementedError, so
        // callers must not pass them.
        return when (sourceType) {
            SourceType.PHOTO -> {
                // Bundled backgrounds skip MediaStore and EXIF entirely, so no rotation is passed
                // to BitmapResource.
                if (id.startsWith("home")) {
                    BitmapResource(
                        BitmapFactory.decodeResource(context.resources, getHomeBackground(id)),
                        cropParameters
                    )
                } else {
                    // Any exception from the lookup, EXIF read, decode or resize is caught here
                    // and returned as a ResourceError carrying its message.
                    try {
                        val filepath = getPhotoPathFromLibrary(id, context)
                        Log.d(TAG, "getSource: path = $filepath, ${System.currentTimeMillis()}")

                        val exifInterface = ExifInterface(filepath)
                        val orientation = exifInterface.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED)
                        Log.d(TAG, "getSource: orientation = $orientation")
                        var bitmap = BitmapFactory.decodeFile(filepath)
                        // Scaling happens only when either side exceeds the limit. For example,
                        // 4000x3000 with a limit of 2048 becomes 2048x1536, and a 1000x800 image
                        // is kept as is.
                        if (bitmap.width > maxTextureSize || bitmap.height > maxTextureSize) {
                            Log.d(TAG, "getSource: resize bitmap size = (${bitmap.width}, ${bitmap.height}, maxTextureSize = $maxTextureSize)")
                            bitmap = resize(bitmap, maxTextureSize)
                        }
                        // The pixels are not rotated here; the degrees travel with the
                        // BitmapResource, so the size check above works on the stored orientation.
                        val rotation = getExifRotation(orientation)

                        Log.d(TAG, "getSource: orientation = $orientation, rotation = $rotation")
                        BitmapResource(bitmap, cropParameters, rotation)
                    } catch (e: Exception) {
                        ResourceError(e.message)
                    }
                }
            }
            SourceType.VIDEO -> {
                throw NotImplementedError()
            }
            SourceType.CAMERA -> {
                throw NotImplementedError()
            }
        }
    }

    fun getVideoResource(
        path: String,
        loopVideo: Boolean,
        context: Context,
        getAssetKey: (String) -> String,
    ): SourceResource {
        // The literal "no_path" is the marker for a missing path and yields an error instead of an
        // exception.
        return if (path == "no_path") {
            ResourceError("Resource path is empty")
        } else if (path.startsWith("asset")) {
            val assetKey = getAssetKey(path.replace("asset/", ""))
            Log.d(TAG, "getVideoResource: assetKey = $assetKey")
            VideoResource(Uri.parse("asset:///$assetKey"), loopVideo)
        } else {
            // Any other path is treated as a MediaStore video id; lookup failures throw rather
            // than becoming ResourceError.
            val filepath = getVideoPathFromLibrary(path, context)
            Log.d(TAG, "getVideoResource: filepath = [$filepath]")
            VideoResource(Uri.fromFile(File(filepath)), loopVideo)
        }
    }

    /**
     * This variant has no "no_path" or asset handling and always disables looping.
     */
    fun getVideoResource(
        path: String,
        context: Context
    ): VideoResource {
        val filepath = getVideoPathFromLibrary(path, context)
        Log.d(TAG, "getVideoResource: filepath = [$filepath]")
        return VideoResource(Uri.fromFile(File(filepath)), false)
    }

    /**
     * For example, "home/home_12.jpg" becomes "home_12" and maps to home_12. Two-digit suffixes
     * and the chin names are tested before single digits, so "12" is not caught by "2". Anything
     * unmatched falls back to home_1.
     */
    private fun getHomeBackground(path: String): Int {
        val resId = path.substringAfter("/")
            .substringBeforeLast(".")
        return when {
            resId.endsWith("chin_1") -> R.drawable.cry_chin_1
            resId.endsWith("chin_2") -> R.drawable.cry_chin_2
            resId.endsWith("chin_3") -> R.drawable.cry_chin_3
            resId.endsWith("10") -> R.drawable.home_10
            resId.endsWith("11") -> R.drawable.home_11
            resId.endsWith("12") -> R.drawable.home_12
            resId.endsWith("13") -> R.drawable.home_13
            resId.endsWith("14") -> R.drawable.home_14
            resId.endsWith("1") -> R.drawable.home_1
            resId.endsWith("2") -> R.drawable.home_2
            resId.endsWith("3") -> R.drawable.home_3
            resId.endsWith("4") -> R.drawable.home_4
            resId.endsWith("5") -> R.drawable.home_5
            resId.endsWith("6") -> R.drawable.home_6
            resId.endsWith("7") -> R.drawable.home_7
            resId.endsWith("8") -> R.drawable.home_8
            resId.endsWith("9") -> R.drawable.home_9
            else -> R.drawable.home_1
        }
    }

    /**
     * Reads the DATA column of the first image row whose _id matches. An empty result throws
     * "Resource not found". A null cursor or a null column value leaves filePath null and throws
     * "Cursor is null". The use block closes the cursor on both paths.
     */
    @Throws(RuntimeException::class)
    private fun getPhotoPathFromLibrary(resourceId: String, context: Context): String {
        var filePath: String? = null
        val filePathColumn = arrayOf(MediaStore.MediaColumns.DATA)

        context.contentResolver
            .query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                filePathColumn,
                "_id = ?",
                arrayOf(resourceId),
                null
            )?.use { cursor ->
                if (cursor.moveToNext()) {
                    val columnIndex: Int = cursor.getColumnIndex(filePathColumn[0])
                    filePath = cursor.getString(columnIndex)
                } else {
                    throw RuntimeException("Resource not found")
                }
            }

        return filePath ?: throw RuntimeException("Cursor is null")
    }

    /**
     * Works the same as the photo lookup, but against the video table.
     */
    @Throws(RuntimeException::class)
    private fun getVideoPathFromLibrary(resourceId: String, context: Context): String {
        var filePath: String? = null
        val filePathColumn = arrayOf(MediaStore.MediaColumns.DATA)

        context.contentResolver
            .query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                filePathColumn,
                "_id = ?",
                arrayOf(resourceId),
                null
            )?.use { cursor ->
                if (cursor.moveToNext()) {
                    val columnIndex: Int = cursor.getColumnIndex(filePathColumn[0])
                    filePath = cursor.getString(columnIndex)
                } else {
                    throw RuntimeException("Resource not found")
                }
            }

        return filePath ?: throw RuntimeException("Cursor is null")
    }

    /**
     * The longer side becomes maxResolution and the aspect ratio is kept. For example, 3000x4000
     * with 2048 gives a ratio of 0.75 and a size of 1536x2048. A square image (ratio 1) takes the
     * else branch and becomes max x max.
     */
    @Throws(RuntimeException::class)
    private fun resize(bitmap: Bitmap, maxResolution: Int): Bitmap {
        val ratio = bitmap.width.toFloat() / bitmap.height.toFloat()
        val dimen = if (ratio > 1) {
            Pair(maxResolution, (maxResolution / ratio).roundToInt())

        } else {
            Pair((maxResolution * ratio).roundToInt(), maxResolution)
        }

        return Bitmap.createScaledBitmap(bitmap, dimen.first, dimen.second, true)
    }

    /**
     * The 90 and 270 EXIF orientations are mapped to each other's degree values. Mirrored,
     * undefined and normal orientations all yield 0.
     */
    private fun getExifRotation(orientation: Int): Int {
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 270
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 90
            else -> 0
        }
    }

    companion object {
        private const val TAG = "SourceExtractor"
    }

}
