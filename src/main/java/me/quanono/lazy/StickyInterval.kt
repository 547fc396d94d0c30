package me.quanono.lazy

/**
 * A run of consecutive lanes with the same [key], over the item indexes
 * [startPosition] (inclusive) to [endPosition] (exclusive).
 */
data class StickyInterval<T>(
    val key: T,
    val startPosition: Int,
    val endPosition: Int,
)
