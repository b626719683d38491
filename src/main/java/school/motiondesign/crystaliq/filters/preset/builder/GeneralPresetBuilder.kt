/*
 * Supplies the filters appended after the lens filter by every builder shown here: one
 * ChromaticAberrationFilter.
 */
package school.motiondesign.crystaliq.filters.preset.builder

import school.motiondesign.crystaliq.filters.ChromaticAberrationFilter
import school.motiondesign.crystaliq.filters.CrystaliqFilter
import school.motiondesign.crystaliq.model.FilterEntity

object GeneralPresetBuilder {
    fun getFilters(properties: FilterEntity): Array<CrystaliqFilter> {
        return arrayOf(ChromaticAberrationFilter(properties))
    }
}
