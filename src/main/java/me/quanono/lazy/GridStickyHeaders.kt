package me.quanono.lazy

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier

@Composable
fun <T> StickyHeaders(
    state: LazyGridState,
    key: (items: List<LazyGridItem>) -> T,
    modifier: Modifier = Modifier,
    content: @Composable (StickyInterval<T>) -> Unit
) {
    // Lets the derived state below, remembered only per state, call the latest key lambda without
    // being rebuilt when the caller passes a new one.
    val keyFactory by rememberUpdatedState(newValue = key)
    val orientationState = remember(state) {
        derivedStateOf { state.layoutInfo.orientation }
    }
    val reverseLayoutState = remember(state) {
        derivedStateOf { state.layoutInfo.reverseLayout }
    }
    val keysState = remember(state) {
        derivedStateOf {
            val items = state.layoutInfo.visibleItemsInfo

            // No visible items means no sticky intervals.
            if (items.isEmpty())
                return@derivedStateOf emptyList()

            // A separate inited flag is needed because T may be nullable, so null cannot mark "no
            // key yet"; a null key emits no interval.
            var currentItemKey: T? = null
            /* Indicates whether currentItemKey was initialized or not */
            var currentItemKeyInited = false
            /* Represents the position of the beginning of the current item, in the internal scrollable list */
            var currentItemStartPosition: Int = items.first().index
            /* Index in items where the current lane starts */
            var laneStartIndex: Int = 0
            /* Keeps track of lane changes */
            var refLane = -2
            /* Final result */
            val keys = mutableListOf<StickyInterval<T>>()

            // One key per lane (row when vertical). Consecutive lanes with equal keys merge into
            // one interval whose end is exclusive, e.g. rows of items 0..5 keyed A and 6..8 keyed
            // B give A [0,6) and B [6,9).
            items.forEachIndexed { index, item ->
                val lane =
                    if (orientationState.value == Orientation.Vertical) item.row else item.column

                /* Ignore items that are not visible (aka dropped items) */
                if (lane == -1)
                    return@forEachIndexed

                /* Initialize lane */
                if (refLane == -2)
                    // -2 is the "unset" sentinel because -1 already means a dropped item.
                    refLane = lane

                /* Ignore items that are not on a new lane */
                /* They will be included in the next iteration */
                if (refLane == lane)
                    return@forEachIndexed

                /* Collect the items of the lane that just ended */
                val laneItems = items.subList(laneStartIndex, index)
                    .map(::LazyGridItem)
                /* Update references */
                laneStartIndex = index
                refLane = lane

                /* Generate key */
                val stickyItemKey = keyFactory(laneItems)

                /* Links current key with current startPosition */
                if (!currentItemKeyInited) {
                    currentItemKeyInited = true
                    currentItemKey = stickyItemKey
                }

                // The same key on the next lane extends the current interval instead of closing
                // it.
                if (currentItemKey == stickyItemKey)
                    return@forEachIndexed

                currentItemKey?.let {
                    keys += StickyInterval(
                        key = it,
                        startPosition = currentItemStartPosition,
                        endPosition = laneItems.first().index,
                    )
                }

                /* Update currentItemStartPosition */
                currentItemStartPosition = laneItems.first().index
                /* Update currentItemKey */
                currentItemKey = stickyItemKey
            }

            /* Complete keys... add last key to result */
            val stickyItemKey = keyFactory(
                items.subList(laneStartIndex, items.size)
                    .map(::LazyGridItem)
            )

            // No lane change was seen, so every visible item forms a single interval.
            if (!currentItemKeyInited) {
                currentItemKey = stickyItemKey
            } else if (currentItemKey != stickyItemKey) {
                currentItemKey?.let {
                    keys += StickyInterval(
                        key = it,
                        startPosition = currentItemStartPosition,
                        endPosition = items[laneStartIndex].index,
                    )
                }

                currentItemStartPosition = items[laneStartIndex].index
                currentItemKey = stickyItemKey
            }

            currentItemKey?.let {
                // Plus one keeps the end exclusive, matching the other intervals.
                keys += StickyInterval(
                    key = it,
                    startPosition = currentItemStartPosition,
                    endPosition = items.last().index + 1,
                )
            }

            keys
        }
    }

    val keys by keysState
    val orientation by orientationState
    val reverseLayout by reverseLayoutState

    StickyHeadersLayout(
        layoutInfoProvider = remember(state) {
            LazyGridInfoProvider(state)
        },
        keys = keys,
        orientation = orientation,
        reverseLayout = reverseLayout,
        modifier = modifier,
        content = content
    )
}
