/*
 * Operations a texture-backed preview offers the rest of the app: source and filter setup, preview
 * data, playback timing and release, with the texture id identifying its surface.
 */
package school.motiondesign.crystaliq.rendering

import school.motiondesign.crystaliq.model.FilterEntity
import school.motiondesign.crystaliq.model.SourceResource

interface Renderer {
    fun getTextureId(): Long
    fun setSource(source: SourceResource)
    fun updateFilter(filter: FilterEntity)
    fun release()
    fun setFilter(filter: FilterEntity)
    fun clearFilter()
    fun getMaxTextureSize(): Int
    fun getPreview(): Map<String, Any>
    fun startPlayback(start: Int?, end: Int?)
    fun stopPlayback()
}
