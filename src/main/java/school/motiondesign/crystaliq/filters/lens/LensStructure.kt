package school.motiondesign.crystaliq.filters.lens

/**
 * The facets FractalLensFilter draws, in drawing order (later ones over earlier ones), centred on
 * the structure's origin.
 */
open class LensStructure(
    val polygons: Array<LensPolygon>,
    /** Multiplies properties.zoom, so the whole structure grows or shrinks. */
    val scale: Float = 1f
)
