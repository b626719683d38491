/*
 * Drives a GPUVideoRenderer that draws a video into a Flutter texture, forwarding source, playback
 * and frame requests, and reporting playback progress through sendEvent as strings. Filter presets
 * come from PresetBuilder. The current preset and the pending parameters are shared between
 * setFilter, updateFilter and a callback from the renderer. While playback runs, parameter changes
 * are held back and copied onto the preset from that callback. When playback is stopped, they are
 * applied at once and the renderer redraws. Parameters only reach a preset that setFilter has
 * already built.
 */
package school.motiondesign.crystaliq.rendering

import android.content.Context
import android.util.Log

import com.daasuu.gpuv.video.GPUVideoRenderer

import io.flutter.view.TextureRegistry

import java.util.concurrent.Executor

import school.motiondesign.crystaliq.filters.PresetBuilder
import school.motiondesign.crystaliq.filters.preset.CrystaliqPreset
import school.motiondesign.crystaliq.model.FilterEntity
import school.motiondesign.crystaliq.model.SourceResource
import school.motiondesign.crystaliq.model.VideoResource

class VideoRenderer(
    private val textureEntry: TextureRegistry.SurfaceTextureEntry,
    width: Int,
    height: Int,
    context: Context,
    gpuExecutor: Executor,
    playerExecutor: Executor,
    private val sendEvent: (String) -> Unit
) : Renderer {

    /**
     * Built in init from the texture entry's surface and id, and owned by this class until release
     * disposes it.
     */
    private val gpuVideoRenderer: GPUVideoRenderer

    private var currentPreset: CrystaliqPreset? = null

    /**
     * Parameters waiting to be applied to currentPreset during playback. They are null when
     * nothing is pending.
     */
    private var filterParams: FilterEntity? = null

    init {
        val surfaceTexture = textureEntry.surfaceTexture()
        val textureId = textureEntry.id()
        // The first lambda forwards progress values. The renderer calls the second lambda, which
        // applies any parameters held back while playing.
        gpuVideoRenderer = GPUVideoRenderer(
            surfaceTexture,
            width,
            height,
            context,
            gpuExecutor,
            playerExecutor,
            textureId,
            { progress: Long -> onProgressUpdated(progress) },
            { applyFilterParams()  })
        Log.d(TAG, "init: ")
    }

    override fun getTextureId(): Long {
        return textureEntry.id()
    }

    override fun setSource(source: SourceResource) {
        // A source of any other type throws ClassCastException here.
        source as VideoResource
        gpuVideoRenderer.setSource(source.fileUri, source.loopVideo)
    }

    private fun onProgressUpdated(progress: Long) {
        // For example, progress 1500 is sent as "progress_update: 1500.0|0".
        sendEvent.invoke("progress_update: ${progress.toDouble()}|0")
    }

    override fun release() {
        gpuVideoRenderer.dispose()
    }

    override fun setFilter(filter: FilterEntity) {
        Log.d(
            TAG,
            "setFilter: new = $filter, old = ${currentPreset?.properties}"
        )
        // A filter with the same id keeps the built preset and only swaps its parameters. A new id
        // rebuilds the preset and its filter group, and drops parameters stored for the old one.
        if (currentPreset?.properties?.id != filter.id) {
            filterParams = null
            currentPreset = PresetBuilder.getPreset(filter)
            currentPreset?.filterGroup?.let {
                gpuVideoRenderer.setFilter(it)
            }
        } else {
            updateFilter(filter)
        }
    }

    override fun updateFilter(filter: FilterEntity) {
        Log.d(
            TAG,
            "updateFilter: center = (${filter.centerX}, ${filter.centerY}), isPlaying = ${gpuVideoRenderer.isPlaying()}"
        )
        // During playback, the parameters are stored for applyFilterParams instead of being
        // written straight onto the preset.
        if (gpuVideoRenderer.isPlaying()) {
            filterParams = filter
        } else {
            filterParams = null
            currentPreset?.properties = filter
            gpuVideoRenderer.updateFilter()
        }
    }

    private fun applyFilterParams() {
        // filterParams is not cleared here. It is reapplied on every callback until a non-playing
        // update, or a filter of another preset, resets it to null.
        filterParams?.let {
            currentPreset?.let { preset ->
                Log.d(TAG, "applyFilterParams: center = (${it.centerX}, ${it.centerY})")
                preset.properties = it
            }
        }
    }

    override fun clearFilter() {
    }

    override fun getPreview(): Map<String, Any> {
        return emptyMap()
    }

    override fun getMaxTextureSize(): Int {
        return gpuVideoRenderer.getMaxTextureSize()
    }

    override fun startPlayback(start: Int?, end: Int?) {
        // Null bounds are passed on as null.
        gpuVideoRenderer.start(start?.toLong(), end?.toLong())
    }

    override fun stopPlayback() {
        gpuVideoRenderer.stop()
    }

    fun pausePlayback() {
        gpuVideoRenderer.pause()
    }

    fun resumePlayback() {
        gpuVideoRenderer.resume()
    }

    fun showFrame(position: Int, cutPosition: Int?) {
        gpuVideoRenderer.showFrame(position.toLong(), cutPosition?.toLong())
    }

    fun showFilteredFrame(position: Int, filter: FilterEntity, cutPosition: Int?) {
        // Runs before the frame request. When playback is stopped, the preset's properties are set
        // and a redraw is issued before showFrame.
        updateFilter(filter)
        gpuVideoRenderer.showFrame(position.toLong(), cutPosition?.toLong())
    }

    companion object {
        private const val TAG = "VideoRenderer"
    }

}
