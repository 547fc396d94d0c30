package me.quanono.lazy

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/**
 * Simple layout that displays the sticky items on top of the list and updates
 * their positions based on [layoutInfoProvider].
 */
@Composable
internal fun <T> StickyHeadersLayout(
    keys: List<StickyInterval<T>>,
    orientation: Orientation,
    reverseLayout: Boolean,
    layoutInfoProvider: StickyLayoutInfoProvider,
    modifier: Modifier = Modifier,
    content: @Composable (StickyInterval<T>) -> Unit,
) {
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    // Clipping keeps pushed headers from drawing outside the list.
    Box(
        modifier = modifier.clipToBounds()
    ) {
        // Keying by interval keeps each header's state attached to its interval when the list
        // changes.
        keys.forEach { interval ->
            key(interval.key) {
                Box(
                    modifier = (
                        if (orientation == Orientation.Horizontal && reverseLayout) {
                            // In reversed lists the header is anchored to the end, so a negative
                            // translation moves it toward the start.
                            Modifier.align(Alignment.CenterEnd)
                        } else if (orientation == Orientation.Vertical && reverseLayout) {
                            Modifier.align(Alignment.BottomCenter)
                        } else {
                            Modifier
                        }
                    ).graphicsLayer {
                        // Positions are read inside the layer block, so they are recomputed when
                        // the layer updates rather than during composition. A missing end item
                        // gives Int.MAX_VALUE, so pushedOffset clamps to 0 and the header
                        // is never pushed.
                        val headerItemSpacing = layoutInfoProvider.mainAxisItemSpacing
                        // Offset when the interval can no longer be sticky
                        val endOffset = layoutInfoProvider.itemOffsetAt(
                            index = interval.endPosition,
                            orientation = orientation
                        ) ?: Int.MAX_VALUE

                        // Base offset of the interval
                        val baseOffset =
                            layoutInfoProvider.itemOffsetAt(
                                index = interval.startPosition,
                                orientation = orientation
                            )

                        // Next interval pushes the current one out. Also use the item spacing to avoid displaying them
                        // in contact with each other.
                        val pushedOffset = (endOffset - headerItemSpacing -
                                (if (orientation == Orientation.Vertical) size.height else size.width) +
                                layoutInfoProvider.beforeContentPadding)
                            .coerceAtMost(0F)

                        // The start offset is clamped at 0 so the header stays pinned once its
                        // first item scrolls past. With baseOffset -120 and padding 16, it sits at
                        // 0; with endOffset 40, spacing 8 and height 50, the push is -2.
                        val offset: Float? = when {
                            // A start item that is not laid out gets no offset, and the header is
                            // hidden but stays composed.
                            baseOffset == null -> null
                            // Current start offset of the interval
                            // Depending on its size and where is it relative to list offset we modify its position.
                            else -> (baseOffset + layoutInfoProvider.beforeContentPadding)
                                .coerceAtLeast(0) + pushedOffset
                        }

                        if (offset == null) {
                            // If the item is not found, hide it
                            this.alpha = 0f
                        } else {
                            when (orientation) {
                                Orientation.Vertical -> {
                                    this.translationY = offset * (if (reverseLayout) -1f else 1f)
                                }

                                Orientation.Horizontal -> {
                                    // Horizontal lists flip for reverseLayout and RTL, but not for both at once.
                                    val flipColumns = reverseLayout xor isRtl
                                    this.translationX = offset * (if (flipColumns) -1f else 1f)
                                }
                            }
                        }
                    }
                ) {
                    content(interval)
                }
            }
        }
    }
}
