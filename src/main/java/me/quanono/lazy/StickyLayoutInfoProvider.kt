/*
 * Abstracts the readings that header placement needs; LazyGridInfoProvider supplies them from a
 * LazyGridState.
 */
package me.quanono.lazy

import androidx.compose.foundation.gestures.Orientation

/**
 * Where [StickyHeadersLayout] reads the list's current positions from.
 */
internal interface StickyLayoutInfoProvider {
    val mainAxisItemSpacing: Int
    val beforeContentPadding: Int

    /** The main-axis offset of the item at [index], or null when it is not laid out. */
    fun itemOffsetAt(index: Int, orientation: Orientation): Int?
}
