/*
 * Places raysCount copies of one triangle around the origin. Each LensPolygon gets 360 / raysCount
 * · i as its third argument, so four rays get 0, 90, 180 and 270.
 */
package school.motiondesign.crystaliq.filters.lens.structure

import android.graphics.PointF

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.tan

import school.motiondesign.crystaliq.filters.lens.LensPolygon

class SunRays(private val raysCount: Int, private val size: Float, private val displaceFactor: Float = 1f) : LensLayer {
    override fun generate(): List<LensPolygon> {
        val rayHalfAngle = PI / raysCount
        // Half the base width: for four rays the half angle is 45°, which gives size.
        val rayHalfWidth = (tan(rayHalfAngle) * size).toFloat()
        // Height from the base to the apex, about 0.41·size for four rays.
        val rayHeight = (tan((PI / 2 - rayHalfAngle) / 2) * rayHalfWidth).toFloat()

        // using the angle bisector length of the triangle with base 2 * rayHalfWidth
        val ratio =
            bisector(rayHalfAngle, 2 * rayHalfWidth) / (bisector(rayHalfAngle, 2 * rayHalfWidth) - (rayHalfWidth / cos((PI / 2 - rayHalfAngle) / 2)).toFloat())

        // Y0  Y1     Y2  Y3
        // |   /\     /\  |
        // |  /  \   /  \ |
        // | /    \ /    \|
        // |/      /       |

        val vertices = floatArrayOf(
            0f, size - rayHeight, size / rayHeight / 2, .0f, 0f, 1f,
            -rayHalfWidth, -rayHeight, 0f, ratio / 2, .0f, 1f,
            rayHalfWidth, -rayHeight, 0f, .0f, ratio / 2, 1f,
        )

        val sunPolygonList = mutableListOf<LensPolygon>()
        // Equals the apex y in vertices; the placement point uses its negation.
        val raysCenterOffset = size - rayHeight
        for (i in 0 until raysCount) {
            sunPolygonList.add(
                LensPolygon(vertices, PointF(0f, -raysCenterOffset), 360f / raysCount * i, radius = size, turbulenceFactor = displaceFactor)
            )
        }
        return sunPolygonList
    }

    private fun bisector(halfAngle: Double, base: Float): Float {
        // Slanted side of a right triangle whose adjacent side is size.
        val edge = (size / cos(halfAngle)).toFloat()
        // Angle-bisector length for the angle of π/2 − halfAngle between the base and that side:
        // 2·b·e·cos(angle/2)/(b + e).
        return 2 * base * edge * cos((PI / 2 - halfAngle) / 2).toFloat() / (base + edge)
    }
}
