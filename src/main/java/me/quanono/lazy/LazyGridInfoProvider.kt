/*
 * Adapts a LazyGridState to StickyLayoutInfoProvider, reading every value fresh from its current
 * layoutInfo, with nothing cached.
 */
package me.quanono.lazy

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.lazy.grid.LazyGridState

/**
 * Reads the positions from the grid's current [LazyGridState.layoutInfo].
 */
internal class LazyGridInfoProvider(private val state: LazyGridState) : StickyLayoutInfoProvider {
    override val mainAxisItemSpacing: Int
        get() = state.layoutInfo.mainAxisItemSpacing

    override val beforeContentPadding: Int
        get() = state.layoutInfo.beforeContentPadding

    /**
     * Only the visible items are scanned, so an index scrolled out of view gives null.
     */
    override fun itemOffsetAt(index: Int, orientation: Orientation): Int? =
        state.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }?.offset?.let {
            // Uses y for vertical grids and x otherwise.
            if (orientation == Orientation.Vertical) it.y else it.x
        }
}
