/*
 * Builds a grid whose cells are the centre size scaled by per-row and per-column factors. Cells
 * are laid out from top-left to bottom-right, then the whole grid is recentred on the origin. Each
 * cell needs its own vertex array because the sizes differ.
 */
package school.motiondesign.crystaliq.filters.lens.structure

import android.graphics.PointF

import school.motiondesign.crystaliq.filters.lens.LensPolygon

class ProgressiveGridStructure(
    val centerWidth: Float,
    val centerHeight: Float,
    val rowSteps: List<Float> = progressiveSteps,
    val columnSteps: List<Float> = progressiveSteps
) : LensLayer {

    companion object {
        private val progressiveSteps = listOf(2.56f, 1.6f, 1f, 1.6f, 2.56f)
    }

    override fun generate(): List<LensPolygon> {
        val sun = mutableListOf<LensPolygon>()
        // The total extent is the factor sum times the centre size; the default factors sum to
        // 9.32.
        val structureWidth = columnSteps.fold(0f) { acc, step -> acc + step * centerWidth }
        val structureHeight = rowSteps.fold(0f) { acc, step -> acc + step * centerHeight }
        // Top edge of the current row, measured down from the grid top.
        var accumulateY = 0f
        rowSteps.forEach { rowStep ->
            val cellHeight = centerHeight * rowStep
            val heightHalf = cellHeight / 2
            val y = accumulateY + heightHalf
            var accumulateX = 0f
            columnSteps.forEach { columnStep ->
                val cellWidth = centerWidth * columnStep
                val widthHalf = cellWidth / 2
                val x = accumulateX + widthHalf
                val vertices = floatArrayOf(
                    -widthHalf, heightHalf, 1f, 0f, 0f, 1f,
                    widthHalf, heightHalf, 0f, 1f, 0f, 1f,
                    -widthHalf, -heightHalf, 1f, 0f, 1f, 0f,
                    -widthHalf, -heightHalf, 0f, 1f, 0f, 1f,
                    widthHalf, -heightHalf, 1f, 0f, 0f, 1f,
                    widthHalf, heightHalf, 1f, 0f, 1f, 0f,
                )

                // Shifts to origin-centred coordinates with y pointing up. With the default
                // factors and centerWidth 1, the first column's x is 1.28 - 4.66 = -3.38.
                sun.add(LensPolygon(vertices, PointF(x - structureWidth / 2, structureHeight / 2 - y), edges = 4))

                // The next cell starts at this cell's right edge.
                accumulateX = x + widthHalf
            }
            accumulateY = y + heightHalf
        }
        return sun
    }
}
