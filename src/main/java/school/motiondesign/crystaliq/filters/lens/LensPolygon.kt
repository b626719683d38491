package school.motiondesign.crystaliq.filters.lens

import android.graphics.PointF

class LensPolygon(
    val vertices: FloatArray,
    val center: PointF,
    val rotation: Float = 0f,
    val edges: Int = 3,
    val radius: Float = 1f,
    val turbulenceFactor: Float = 1f
)
