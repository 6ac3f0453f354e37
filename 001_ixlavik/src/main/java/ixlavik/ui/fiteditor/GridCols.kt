package ixlavik.ui.fiteditor

object GridCols {
    const val STATE_ICON = 0
    const val TYPE_ICON = 1
    const val NAME = 2
    const val POWER = 3
    const val CPU = 4
    const val RANGE = 5
    const val EFFECT = 6
    /**
     * LAST points at PRICE; move it if a column is added after.
     */
    const val PRICE = 7

    /**
     * The index of the last column.
     */
    const val LAST = PRICE
}
