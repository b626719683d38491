/*
 * Contract for a video exporter that reports messages, requests and receives filter updates,
 * exports to a File, and is disposed.
 */
package school.motiondesign.crystaliq.rendering

import java.io.File
import school.motiondesign.crystaliq.model.FilterEntity

interface VideoOutputExporter {
    fun setSendMessage(action: (String) -> Unit)
    fun setRequestFilter(action: (Long) -> Unit)
    @Throws(InterruptedException::class)
    fun updateFilter(params: FilterEntity)
    fun export(): File
    fun dispose()
}
