/*
 * Flattens the polygons of several layers into one array for the LensStructure base.
 */
package school.motiondesign.crystaliq.filters.lens.structure

import school.motiondesign.crystaliq.filters.lens.LensPolygon
import school.motiondesign.crystaliq.filters.lens.LensStructure

class LayeredLensStructure(layerList: List<LensLayer>, scale: Float = 1f) : LensStructure(generateSun(layerList), scale) {

    companion object {
        /**
         * Lives in the companion so it can run inside the superclass constructor call. Polygons
         * keep the order of the layer list.
         */
        fun generateSun(layerList: List<LensLayer>): Array<LensPolygon> {
            val polygons = arrayListOf<LensPolygon>()
            layerList.forEach { layer -> polygons.addAll(layer.generate()) }
            return polygons.toTypedArray()
        }
    }

}
