/*
 * Lays out rowsCount by columnCount equal cells centred on the origin. Each cell is a four-edged
 * LensPolygon placed at its cell centre, and all cells share one vertex array.
 */
package school.motiondesign.crystaliq.filters.lens.structure

import android.graphics.PointF

import school.motiondesign.crystaliq.filters.lens.LensPolygon

class GridStructure(
    private val rowsCount: Int,
    private val columnCount: Int,
    private val cellWidth: Float,
    private val cellHeight: Float
) : LensLayer {
    override fun generate(): List<LensPolygon> {
        val widthHalf = cellWidth / 2
        val heightHalf = cellHeight / 2
        // Two triangles with six floats per vertex, and positions relative to the cell centre.
        // Every cell receives this same array instance.
        val vertices = floatArrayOf(
            -widthHalf, heightHalf, 1f, 0f, 0f, 1f,
            widthHalf, heightHalf, 0f, 1f, 0f, 1f,
            -widthHalf, -heightHalf, 1f, 0f, 1f, 0f,
            -widthHalf, -heightHalf, 0f, 1f, 0f, 1f,
            widthHalf, -heightHalf, 1f, 0f, 0f, 1f,
            widthHalf, heightHalf, 1f, 0f, 1f, 0f,
        )
        val sun = mutableListOf<LensPolygon>()
        val structureWidth = cellWidth * columnCount / 2
        val structureHeight = cellHeight * rowsCount / 2
        for (row in 0 until rowsCount) {
            for (column in 0 until columnCount) {
                // Columns run left to right: three columns of width 2 give centres -2, 0 and 2.
                val x = column * cellWidth - structureWidth + cellWidth / 2
                // Rows run top down: two rows of height 2 give y 1, then -1.
                val y = structureHeight - row * cellHeight - cellHeight / 2
                sun.add(LensPolygon(vertices, PointF(x, y), edges = 4))
            }
        }
        return sun
    }
}
