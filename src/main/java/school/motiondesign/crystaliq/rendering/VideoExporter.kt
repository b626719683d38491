/*
 * Renders a video resource through GPUVideoEncoder with a filter preset and writes the result to
 * savePath. Whenever the encoder invokes its request callback, the Long it passes is forwarded to
 * the caller's requestFilter. The encoder thread then blocks until updateFilter hands over the
 * next FilterEntity, which replaces the preset's properties. setRequestFilter must therefore be
 * called before export, and updateFilter must come from another thread.
 */
package school.motiondesign.crystaliq.rendering

import android.content.Context
import com.daasuu.gpuv.video.GPUVideoEncoder
import java.io.File
import java.util.concurrent.SynchronousQueue
import school.motiondesign.crystaliq.filters.PresetBuilder
import school.motiondesign.crystaliq.filters.preset.CrystaliqPreset
import school.motiondesign.crystaliq.model.FilterEntity
import school.motiondesign.crystaliq.model.VideoResource

class VideoExporter (
    width: Int,
    height: Int,
    cutStart: Int,
    cutEnd: Int,
    private val resource: VideoResource,
    private val savePath: String,
    filter: FilterEntity,
    context: Context
) : VideoOutputExporter {

    /**
     * A SynchronousQueue has no capacity: put waits for a matching take, so each update is handed
     * directly to a waiting encoder request.
     */
    private val filtersQueue = SynchronousQueue<FilterEntity>()
    private val encoder: GPUVideoEncoder
    private var filterPreset: CrystaliqPreset
    private var sendMessage: ((String) -> Unit)? = null
    private var requestFilter: ((Long) -> Unit)? = null

    init {
        filterPreset = PresetBuilder.getPreset(filter, context)
        encoder = GPUVideoEncoder(
            width, height, cutStart, cutEnd,
            resource.fileUri,
            savePath,
            filterPreset.filterGroup,
            context
        )

        encoder.setRequestFilter {
            // Without a registered requestFilter, the request fails instead of blocking forever on
            // the queue.
            requestFilter?.invoke(it) ?: throw RuntimeException("Request filter is null")
            filterPreset.properties = filtersQueue.take()
        }
    }

    override fun setSendMessage(action: (String) -> Unit) {
        sendMessage = action
    }

    override fun setRequestFilter(action: (Long) -> Unit) {
        requestFilter = action
    }

    @Throws(InterruptedException::class)
    override fun updateFilter(params: FilterEntity) {
        filtersQueue.put(params)
    }

    override fun export(): File {
        encoder.export {
            // Progress is reported as text through the optional sendMessage callback; without one
            // it is dropped.
            sendMessage?.invoke("progress = ${it.toDouble()}")
        }
        return File(savePath)
    }

    fun getMaxTextureSize(): Int {
        return encoder.getMaxTextureSize()
    }

    override fun dispose() {
        filtersQueue.clear()
        encoder.dispose()
    }

}
