/*
 * Checks the lens structures' geometry. Grids are laid out around the origin with row 0 at
 * positive y, in both even and step-sized forms. A sun polygon is a closed triangle fan around the
 * origin. Sun rays are spaced evenly by rotation. A layered structure concatenates its layers'
 * polygons in order and keeps its scale.
 */
package school.motiondesign.crystaliq.filters.lens

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import school.motiondesign.crystaliq.filters.lens.structure.GridStructure
import school.motiondesign.crystaliq.filters.lens.structure.LayeredLensStructure
import school.motiondesign.crystaliq.filters.lens.structure.ProgressiveGridStructure
import school.motiondesign.crystaliq.filters.lens.structure.SunPolygon
import school.motiondesign.crystaliq.filters.lens.structure.SunRays
import kotlin.math.hypot
import kotlin.math.tan

@RunWith(RobolectricTestRunner::class)
class LensStructureTest {

    /** Centre x, centre y, width and height of each rectangular cell. */
    private fun cells(polygons: List<LensPolygon>) =
        polygons.map { listOf(it.center.x, it.center.y, 2 * it.vertices[6], 2 * it.vertices[1]) }

    @Test
    fun gridsAreCentredWithRowZeroOnTop() {
        // Two rows and three columns of 2×4 cells: x centres -2, 0, 2 and y centres 2 then -2,
        // listed row by row.
        assertEquals(
            listOf(
                listOf(-2f, 2f, 2f, 4f), listOf(0f, 2f, 2f, 4f), listOf(2f, 2f, 2f, 4f),
                listOf(-2f, -2f, 2f, 4f), listOf(0f, -2f, 2f, 4f), listOf(2f, -2f, 2f, 4f)
            ),
            cells(GridStructure(2, 3, 2f, 4f).generate())
        )
        // Cells follow the steps times the centre cell's size: widths 1, 2, 1 and heights 2, 4.
        assertEquals(
            listOf(
                listOf(-1.5f, 2f, 1f, 2f), listOf(0f, 2f, 2f, 2f), listOf(1.5f, 2f, 1f, 2f),
                listOf(-1.5f, -1f, 1f, 4f), listOf(0f, -1f, 2f, 4f), listOf(1.5f, -1f, 1f, 4f)
            ),
            cells(ProgressiveGridStructure(1f, 2f, listOf(1f, 2f), listOf(1f, 2f, 1f)).generate())
        )
    }

    @Test
    fun sunFanClosesAndRaysTurn() {
        // Four edges at radius 2.
        val sun = SunPolygon(4, 2f).generate().single()
        // Six vertices of six floats each: the centre, four rim vertices and the first rim vertex
        // again.
        assertEquals(6 * 6, sun.vertices.size)
        // The last vertex repeats the first rim vertex, which closes the fan.
        assertArrayEquals(sun.vertices.copyOfRange(6, 12), sun.vertices.copyOfRange(30, 36), 0f)
        // One triangle per edge, centre first; the last one ends on the first rim vertex.
        val triangles = sun.triangles
        // Four triangles of three vertices, each vertex six floats wide.
        assertEquals(4 * 3 * 6, triangles.size)
        for (t in 0 until 4) {
            assertEquals(listOf(0f, 0f), listOf(triangles[t * 18], triangles[t * 18 + 1]))
            for (v in t * 18 + 6 until t * 18 + 18 step 6) {
                // The second and third vertex of each triangle lie on the radius 2.
                assertEquals(2.0, hypot(triangles[v].toDouble(), triangles[v + 1].toDouble()), 1e-6)
            }
        }
        // The third vertex of the last triangle, floats 66 to 72, equals the first rim vertex.
        assertArrayEquals(triangles.copyOfRange(6, 12), triangles.copyOfRange(66, 72), 0f)

        // 4 rays of size 1: ray i turned by 90° × i about the origin.
        val rays = SunRays(4, 1f).generate()
        // 360° / 4 gives steps of 90°.
        assertEquals(listOf(0f, 90f, 180f, 270f), rays.map { it.rotation })
        // 1 - tan(π/8) is about 0.586.
        val offset = (1 - tan(Math.PI / 8)).toFloat()
        // Ray 0 sits at (0, -offset), ray 1 at (offset, 0), ray 2 at (0, offset) and ray 3 at
        // (-offset, 0).
        val expected = listOf(0f, -offset, offset, 0f, 0f, offset, -offset, 0f)
        val positions = rays.flatMap { listOf(it.position.x, it.position.y) }
        assertArrayEquals(expected.toFloatArray(), positions.toFloatArray(), 1e-6f)
    }

    @Test
    fun layersKeepTheirOrder() {
        val structure = LayeredLensStructure(listOf(SunPolygon(3, 1f), GridStructure(1, 2, 1f, 1f)), scale = 1.3f)
        // The sun's one triangle polygon comes first, then the grid's two four-edged cells.
        assertEquals(listOf(3, 4, 4), structure.polygons.map { it.edges })
        // The sun is centred at 0, and the 1×2 grid of unit cells at -0.5 and 0.5.
        assertEquals(listOf(0f, -0.5f, 0.5f), structure.polygons.map { it.center.x })
        assertEquals(1.3f, structure.scale)
    }
}
