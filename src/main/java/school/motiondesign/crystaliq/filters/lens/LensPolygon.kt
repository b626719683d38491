package school.motiondesign.crystaliq.filters.lens

import android.graphics.PointF

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * One facet of a lens structure, in structure units (the frame is 14 units across its longer side
 * at zoom 1). Each gradient value is a distance to one edge of the facet: 0 on that edge, 0.5 in
 * its middle, 1 where there is no edge.
 */
class LensPolygon(
    /** 6 floats a vertex: x and y relative to center, then four gradient values. */
    val vertices: FloatArray,
    /** Where the facet sits before rotation; it also picks the facet's displace direction. */
    val center: PointF,
    /** Degrees the facet (center included) and its displace direction turn counter-clockwise about the origin. */
    val rotation: Float = 0f,
    /** Number of taps round each point in the facet's blur, so its kernel is an edges-gon; at most 8. */
    val edges: Int = 3,
    /** The facet's size: blur softens the band within 1/radius of the way from its edges to its middle. */
    val radius: Float = 1f,
    /** Multiplies how far "displace" moves the facet's sample. */
    val turbulenceFactor: Float = 1f
) {
    private val angle = Math.toRadians(rotation.toDouble())

    /** center turned by rotation about the structure's origin. */
    val position: PointF = turn(center.x, center.y)

    /**
     * How far and which way "displace" = 1 moves the facet's sample, in structure units: a
     * pseudo-random direction picked by center, turned by rotation, times turbulenceFactor; none
     * for a facet centred on the origin, so central facets keep the image in place.
     */
    val displacement: PointF = if (center.x == 0f && center.y == 0f) PointF() else {
        val seed = sin(center.x * 12.9898 + center.y * 78.233) * 43758.5453
        val direction = 2 * PI * (seed - floor(seed))
        turn(cos(direction).toFloat() * turbulenceFactor, sin(direction).toFloat() * turbulenceFactor)
    }

    /**
     * The facet as plain triangles, 6 floats a vertex: x and y placed (center added, then turned by
     * rotation), then the four gradient values. A fan that closes on itself (its last vertex repeats
     * vertex 1) becomes one triangle per rim edge: centre, vertex i, vertex i + 1.
     */
    val triangles: FloatArray

    init {
        val count = vertices.size / 6
        val fan = count > 3 && (0 until 6).all { vertices[(count - 1) * 6 + it] == vertices[6 + it] }
        val order = if (fan) (1 until count - 1).flatMap { listOf(0, it, it + 1) } else (0 until count).toList()
        triangles = FloatArray(order.size * 6)
        order.forEachIndexed { i, v ->
            val placed = turn(center.x + vertices[v * 6], center.y + vertices[v * 6 + 1])
            triangles[i * 6] = placed.x
            triangles[i * 6 + 1] = placed.y
            vertices.copyInto(triangles, i * 6 + 2, v * 6 + 2, v * 6 + 6)
        }
    }

    private fun turn(x: Float, y: Float) =
        PointF((x * cos(angle) - y * sin(angle)).toFloat(), (x * sin(angle) + y * cos(angle)).toFloat())
}
