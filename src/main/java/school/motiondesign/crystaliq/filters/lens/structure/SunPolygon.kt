/*
 * Produces one regular polygon of edgeCount corners around the origin as a triangle fan. The fan
 * is a centre vertex, then each corner in turn, then the first corner repeated to close it.
 */
package school.motiondesign.crystaliq.filters.lens.structure

import android.graphics.PointF

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

import school.motiondesign.crystaliq.filters.lens.LensPolygon

class SunPolygon(
    private val edgeCount: Int,
    private val size: Float
) : LensLayer {
    override fun generate(): List<LensPolygon> {
        val polyHalfTheta = PI / edgeCount
        val polygonCoordinates = mutableListOf(
            //coordinates center
            0f, 0f, 0.5f, 1f, 1f, 1f
        )
        for (edge in 0 until edgeCount) {
            // Corners sit half a step off the axis. For edgeCount 4 the angles are 45°, 135° and
            // so on, which puts the first corner at (-0.71·size, -0.71·size).
            val edgeTheta = 2 * polyHalfTheta * edge + polyHalfTheta
            polygonCoordinates.add(
                (-size * sin(edgeTheta)).toFloat()
            )
            polygonCoordinates.add(
                (-size * cos(edgeTheta)).toFloat()
            )
            polygonCoordinates.addAll(
                arrayOf(
                    // coordinates gradient, color
                    0f,
                    1f,
                    1f,
                    1f
                )
            )
        }

        //duplicate triangle corner
        for (i in 6 until 12) {
            // Floats 6 to 11 are the first corner, so edgeCount must be at least 1 or this read
            // fails.
            polygonCoordinates.add(polygonCoordinates[i])
        }

        return arrayListOf(LensPolygon(polygonCoordinates.toFloatArray(), PointF(.0f, 0f), edges = edgeCount, radius = size * 4))
    }
}
