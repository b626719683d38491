/*
 * Bundles an ordered array of filters with the FilterEntity they render from and exposes them as
 * one GlFilterGroup. Assigning properties pushes the new entity into every filter in the array,
 * and addWatermarkFilter returns a separate preset with a watermark filter appended last.
 */
package school.motiondesign.crystaliq.filters.preset

import android.content.Context
import com.daasuu.gpuv.egl.filter.GlFilterGroup
import school.motiondesign.crystaliq.filters.CrystaliqFilter
import school.motiondesign.crystaliq.filters.WatermarkFilter
import school.motiondesign.crystaliq.model.FilterEntity
import school.motiondesign.crystaliq.model.WatermarkType

class CrystaliqPreset(properties: FilterEntity, val preset: Array<CrystaliqFilter>)  {

    /**
     * Built once from the constructor array, so adding a filter later means building a new preset,
     * which is what addWatermarkFilter does.
     */
    val filterGroup = GlFilterGroup(*preset)

    var properties: FilterEntity = properties
        set(value) {
            // The property initializer does not run this setter, so at construction the filters
            // keep whatever entity they were created with.
            preset.forEach {
                it.properties = value
            }
            field = value
        }

    fun addWatermarkFilter(context: Context?): CrystaliqPreset {
        return when {
            // Both conditions must hold; a null context or WatermarkType.NONE returns this
            // unchanged. Otherwise a two-filter preset comes back with three filters, the
            // watermark last.
            properties.watermarkType != WatermarkType.NONE && context != null -> {
                val updatedFilters = preset.toMutableList()
                updatedFilters.add(WatermarkFilter(properties, context))
                CrystaliqPreset(properties, updatedFilters.toTypedArray())
            }
            else -> {
                this
            }
        }
    }
}
