/*
 * Shows a filtered photo on a texture surface and plays a progress clock for it. setFilter builds
 * a new preset only when the filter id changes. Otherwise it hands the values to updateFilter,
 * which edits the current preset in place and asks for a redraw. Playback runs a
 * FrequencyGenerator whose ticks go back through sendEvent.
 */
package school.motiondesign.crystaliq.rendering

import android.util.Log
import com.daasuu.gpuv.image.GPUImageRenderer
import io.flutter.view.TextureRegistry
import school.motiondesign.crystaliq.filters.PresetBuilder
import school.motiondesign.crystaliq.filters.preset.CrystaliqPreset
import school.motiondesign.crystaliq.model.BitmapResource
import school.motiondesign.crystaliq.model.FilterEntity
import school.motiondesign.crystaliq.model.SourceResource

class ImageRenderer(
    private val textureEntry: TextureRegistry.SurfaceTextureEntry,
    width: Int,
    height: Int,
    private val sendEvent: (message: String) -> Unit,
) : Renderer {
    private val renderer: GPUImageRenderer = GPUImageRenderer(
        width,
        height,
        textureEntry.surfaceTexture()
    )

    private var frequencyGenerator: FrequencyGenerator? = null

    /**
     * Null until the first setFilter; updateFilter does nothing while it is null.
     */
    private var currentPreset: CrystaliqPreset? = null

    override fun getMaxTextureSize() = renderer.maxTextureSize

    override fun getTextureId() = textureEntry.id()

    override fun setSource(source: SourceResource) {
        val bitmapSource = source as BitmapResource
        Log.d(
            TAG,
            "setSource: bitmapSize = (${bitmapSource.bitmap.width}, ${bitmapSource.bitmap.height})"
        )
        renderer.setSource(
            bitmapSource.bitmap,
            bitmapSource.cropParameters.offsetX.toFloat(),
            bitmapSource.cropParameters.offsetY.toFloat(),
            bitmapSource.cropParameters.scale.toFloat(),
            bitmapSource.exifRotation
        )
    }

    override fun setFilter(filter: FilterEntity) {
        Log.d(TAG, "setFilter: new = $filter, old = ${currentPreset?.properties}")
        // Example: id A then A again only updates properties; A then B rebuilds the preset and
        // hands the renderer its new filter group.
        if (currentPreset?.properties?.id != filter.id) {
            currentPreset = PresetBuilder.getPreset(filter)
            renderer.setFilter(currentPreset?.filterGroup)
        } else updateFilter(filter)
    }

    override fun release() {
        // Stops the playback timer before releasing the GPU renderer.
        frequencyGenerator?.stop()
        renderer.release()
    }

    override fun clearFilter() {
        // currentPreset is kept, so a later setFilter with the same id goes through updateFilter.
        renderer.setFilter(null)
    }

    override fun updateFilter(filter: FilterEntity) {
        currentPreset?.let {
            it.properties = filter
            // While a draw is running, no redraw is requested; the new properties are still stored
            // on the preset.
            if (!renderer.isDrawing) renderer.redraw()
            else Log.d(TAG, "updateFilter: busy")
        }
    }

    override fun getPreview(): Map<String, Any> = renderer.preview

    override fun startPlayback(start: Int?, end: Int?) {
        // 33 ms per tick; defaults are 0 and 30000. Reported times are multiples of 33, sent as
        // "progress_update: <time>|0". A generator still running from an earlier start is stopped.
        frequencyGenerator?.stop()
        frequencyGenerator = FrequencyGenerator(
            33,
            start ?: 0,
            end ?: 30000
        ) { timeMs: Int -> sendEvent("progress_update: $timeMs|0") }
        frequencyGenerator?.start()
    }

    override fun stopPlayback() {
        frequencyGenerator?.stop()
    }


    companion object {
        const val TAG = "ImageRenderer"
    }
}
