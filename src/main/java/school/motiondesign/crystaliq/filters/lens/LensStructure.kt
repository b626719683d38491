package school.motiondesign.crystaliq.filters.lens

open class LensStructure(val polygons: Array<LensPolygon>, val scale: Float = 1f)
