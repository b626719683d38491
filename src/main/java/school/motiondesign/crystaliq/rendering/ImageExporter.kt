/*
 * Renders one bitmap through a filter preset off screen and saves the result as a JPEG in the
 * app's files directory. Only the preset's filter group is kept, and it is passed to the encoder
 * at construction; setSource must come before export.
 */
package school.motiondesign.crystaliq.rendering

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.daasuu.gpuv.image.GPUImageEncoder
import java.io.File
import school.motiondesign.crystaliq.filters.PresetBuilder
import school.motiondesign.crystaliq.model.FilterEntity
import school.motiondesign.crystaliq.model.SourceResource
import school.motiondesign.crystaliq.model.BitmapResource
import school.motiondesign.crystaliq.model.WatermarkType

class ImageExporter(
    width: Int,
    height: Int,
    filter: FilterEntity,
    private val watermark: WatermarkType,
    private val context: Context
) : Exporter {

    private val encoder: GPUImageEncoder

    init {
        val preset = PresetBuilder.getPreset(filter, context)

        encoder = GPUImageEncoder(
            width,
            height,
            preset.filterGroup,
        )
    }

    override fun setSource(sourceResource: SourceResource) {
        // Any source other than BitmapResource fails here with ClassCastException.
        val bitmapResource = sourceResource as BitmapResource
        Log.d(
            TAG,
            "setSource: bitmap size = (${bitmapResource.bitmap.width}, ${bitmapResource.bitmap.height})"
        )
        encoder.setSource(
            bitmapResource.bitmap,
            bitmapResource.cropParameters.offsetX.toFloat(),
            bitmapResource.cropParameters.offsetY.toFloat(),
            bitmapResource.cropParameters.scale.toFloat(),
            bitmapResource.exifRotation
        )
    }

    override fun export(): File {
        val bitmap = encoder.export()
        Log.d(TAG, "export: exported to bitmap, size = (${bitmap.width}, ${bitmap.height})")

        // The name is fixed, so each export overwrites the previous file.
        val filePath = context.filesDir.absolutePath + "/crystaliq_export.jpg"

        val file = File(filePath)
        // Returns false when the file already exists; the check below throws only if it is still
        // missing.
        file.createNewFile()
        if (!file.exists()) throw RuntimeException("Can't create file")

        // Quality 100; use closes the stream even if compress throws.
        file.outputStream().use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        }

        // The encoder's bitmap is recycled once written and must not be used afterwards.
        bitmap.recycle()

        return file
    }

    override fun getMaxTextureSize() = encoder.maximumTextureSize

    companion object {
        private const val TAG = "ImageExporter"
    }
}
