package me.quanono.lazy

import androidx.compose.foundation.lazy.grid.LazyGridItemInfo

/**
 * A visible item of the grid, as the key lambda of [StickyHeaders] sees it.
 */
class LazyGridItem(info: LazyGridItemInfo) {
    /** The item's index in the grid. */
    val index: Int = info.index
}
