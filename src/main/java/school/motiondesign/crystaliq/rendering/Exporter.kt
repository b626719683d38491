/*
 * Contract for one-shot exporters: give a source, then export it to a file, which may throw
 * IOException.
 */
package school.motiondesign.crystaliq.rendering

import java.io.File
import java.io.IOException
import school.motiondesign.crystaliq.model.SourceResource

interface Exporter {
    fun setSource(sourceResource: SourceResource)

    @Throws(IOException::class)
    fun export(): File

    fun getMaxTextureSize(): Int
}
