/*
 * Encodes a filtered animation from one bitmap into the file at savePath, taking filter values
 * from the caller frame by frame. The encoder is built with the preset's filter group and calls
 * back for each frame. That callback passes the frame time to requestFilter, then waits on a
 * hand-off queue that updateFilter fills. So setRequestFilter must be set before export, and
 * updateFilter must be called once per request from another thread, because both sides block until
 * they meet.
 */
package school.motiondesign.crystaliq.rendering

import android.content.Context
import com.daasuu.gpuv.animation.GPUAnimationEncoder
import java.io.File
import java.util.concurrent.SynchronousQueue
import school.motiondesign.crystaliq.filters.PresetBuilder
import school.motiondesign.crystaliq.filters.preset.CrystaliqPreset
import school.motiondesign.crystaliq.model.BitmapResource
import school.motiondesign.crystaliq.model.FilterEntity
import school.motiondesign.crystaliq.model.SourceResource

class AnimationExporter(
    width: Int,
    height: Int,
    cutStart: Int,
    cutEnd: Int,
    private val savePath: String,
    filter: FilterEntity,
    context: Context
) : VideoOutputExporter {

    /**
     * SynchronousQueue holds no items: each put waits for a matching take, so updateFilter blocks
     * its caller until the encoder asks for the next frame.
     */
    private val filtersQueue = SynchronousQueue<FilterEntity>()
    private var filterPreset: CrystaliqPreset = PresetBuilder.getPreset(filter, context)

    private val encoder = GPUAnimationEncoder(
        width,
        height,
        cutStart,
        cutEnd,
        savePath,
        filterPreset.filterGroup
    )

    init {
        // Asks for the filter of the given frame, then blocks until it arrives through updateFilter.
        encoder.setRequestFilter {
            (requestFilter ?: throw RuntimeException("Request filter is null"))(it)
            // This is the same preset instance the encoder was built from; only its properties are
            // swapped.
            filterPreset.properties = filtersQueue.take()
        }
    }

    override fun setSendMessage(action: (String) -> Unit) {
        sendMessage = action
    }

    override fun setRequestFilter(action: (PTS: Long) -> Unit) {
        requestFilter = action
    }


    /**
     * Null until setRequestFilter is called; a frame request while it is null throws
     * RuntimeException.
     */
    private var requestFilter: ((PTS: Long) -> Unit)? = null
    private var sendMessage: ((String) -> Unit)? = null

    fun setSource(sourceResource: SourceResource) {
        // Any source other than BitmapResource fails here with ClassCastException.
        val bitmapResource = sourceResource as BitmapResource
        encoder.setSource(
            bitmapResource.bitmap,
            bitmapResource.cropParameters.offsetX.toFloat(),
            bitmapResource.cropParameters.offsetY.toFloat(),
            bitmapResource.cropParameters.scale.toFloat(),
            bitmapResource.exifRotation
        )
    }

    override fun updateFilter(params: FilterEntity) {
        filtersQueue.put(params)
    }

    override fun export(): File {
        encoder.export {
            sendMessage?.invoke("progress = ${it.toDouble()}")
        }

        return File(savePath)
    }

    val maxTextureSize get() = encoder.getMaxTextureSize()

    override fun dispose() {
        filtersQueue.clear()
        encoder.dispose()
    }
}
