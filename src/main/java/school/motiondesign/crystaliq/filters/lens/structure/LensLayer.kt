/*
 * A source of polygons that LayeredLensStructure concatenates with other layers.
 */
package school.motiondesign.crystaliq.filters.lens.structure

import school.motiondesign.crystaliq.filters.lens.LensPolygon

interface LensLayer {
    fun generate(): List<LensPolygon>
}
