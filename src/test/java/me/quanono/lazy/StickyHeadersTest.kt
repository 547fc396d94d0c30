/*
 * Checks StickyHeaders over a two-lane grid in each orientation, reverse setting and layout
 * direction. Each test scrolls with raw deltas and reads the headers' unclipped bounds through
 * their test tags; another test checks which intervals the key lambda yields. The grid state is a
 * field shared by setGrid and scrollBy. Direction, count and key are snapshot states read inside
 * the content, so a test calls setGrid once and then reassigns them to recompose the same grid.
 */
package me.quanono.lazy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyHorizontalGrid
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

/**
 * A 300 x 300 grid of two lanes' cells, 50 long with 8 between them and 16 of padding before and
 * after, at density 1 so that dp are pixels. Headers are 20 long. A lane's key is by default its
 * first item's index / 5, so the first interval is three lanes (items 0 to 5, which items keyed one
 * by one would split) and the second starts at offset 174.
 */
class StickyHeadersTest {
    @get:Rule
    val rule = createComposeRule()

    private val state = LazyGridState()
    private var direction by mutableStateOf(LayoutDirection.Ltr)
    private var count by mutableStateOf(40)
    private var key by mutableStateOf<(List<LazyGridItem>) -> Any?>({ it.first().index / 5 })

    /**
     * A compose rule takes setContent only once, so later changes go through the state fields.
     */
    private fun setGrid(vertical: Boolean, reverse: Boolean = false) = rule.setContent {
        CompositionLocalProvider(LocalDensity provides Density(1f), LocalLayoutDirection provides direction) {
            Box(Modifier.size(300.dp)) {
                val spacing = Arrangement.spacedBy(8.dp)
                if (vertical) {
                    LazyVerticalGrid(
                        GridCells.Fixed(2), Modifier.fillMaxSize(), state,
                        PaddingValues(vertical = 16.dp), reverse, verticalArrangement = spacing
                    ) { items(count) { Box(Modifier.height(50.dp)) } }
                } else {
                    LazyHorizontalGrid(
                        GridCells.Fixed(2), Modifier.fillMaxSize(), state,
                        PaddingValues(horizontal = 16.dp), reverse, horizontalArrangement = spacing
                    ) { items(count) { Box(Modifier.width(50.dp)) } }
                }
                // The tag encodes the key and the interval, so headers() can compare intervals as
                // plain strings.
                StickyHeaders(state, key, Modifier.matchParentSize()) {
                    // Headers are 20 long on the main axis and fill the cross axis.
                    val size = if (vertical) Modifier.fillMaxWidth().height(20.dp) else Modifier.fillMaxHeight().width(20.dp)
                    Box(size.testTag("header ${it.key} [${it.startPosition}, ${it.endPosition})"))
                }
            }
        }
    }

    /**
     * dispatchRawDelta moves the state at once without animation. Waiting for idle lets the grid
     * and the headers lay out again before the next assertion.
     */
    private fun scrollBy(pixels: Float) {
        rule.runOnIdle { state.dispatchRawDelta(pixels) }
        rule.waitForIdle()
    }

    /**
     * The trailing " [" keeps key 1 from also matching a key such as 10. Unclipped bounds still
     * report a header that hangs past the edge, such as a left of -8.
     */
    private fun header(key: Any?): DpRect = rule.onNode(
        SemanticsMatcher("header $key") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("header $key [") == true }
    ).getUnclippedBoundsInRoot()

    /** The headers drawn, each as its interval. */
    private fun headers(): List<String> = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.TestTag))
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag] }

    @Test
    fun verticalGridPinsTheHeaderAndTheNextOnePushesItOut() {
        setGrid(vertical = true)
        // Lane 3 (items 6 and 7, the first keyed 1) starts at 16 + 3 × (50 + 8) = 190.
        assertEquals(16f, header(0).top.value)
        assertEquals(190f, header(1).top.value)

        // Item 0 is now at -84, yet header 0 stops at the viewport's edge, 0, not at the padding;
        // header 1 moves with lane 3 to 190 - 100 = 90.
        scrollBy(100f)
        assertEquals(0f, header(0).top.value)
        assertEquals(90f, header(1).top.value)

        // The second interval starts 4 past the padding: the first header ends 8 before it.
        scrollBy(70f)
        assertEquals(20f, header(1).top.value)
        assertEquals(12f, header(0).bottom.value)
    }

    // Scrolled by 170, the second interval starts 4 past the padding and the first header ends 8
    // before it: from the left edge, or mirrored from the right one.
    private fun assertPushedFromTheLeft() {
        assertEquals(-8f, header(0).left.value)
        assertEquals(20f, header(1).left.value)
    }

    private fun assertPushedFromTheRight() {
        // These are the left-edge numbers mirrored: 300 + 8 = 308 and 300 - 20 = 280.
        assertEquals(308f, header(0).right.value)
        assertEquals(280f, header(1).right.value)
    }

    @Test
    fun horizontalGridHeadersMoveTheMirroredWayRightToLeft() {
        setGrid(vertical = false)
        scrollBy(170f)
        assertPushedFromTheLeft()

        // The same grid keeps its scroll position; only the direction it is laid out in changes.
        direction = LayoutDirection.Rtl
        rule.waitForIdle()
        assertPushedFromTheRight()
    }

    @Test
    fun reversedVerticalGridAnchorsHeadersAtTheBottom() {
        setGrid(vertical = true, reverse = true)
        // Reversed, content starts at the bottom, so header 0 ends at 300 - 16 = 284.
        assertEquals(284f, header(0).bottom.value)

        scrollBy(170f)
        // After scrolling 170, the numbers from the vertical test appear, measured from the bottom
        // edge.
        assertEquals(308f, header(0).bottom.value)
        assertEquals(280f, header(1).bottom.value)
    }

    @Test
    fun reversedHorizontalGridAnchorsHeadersAtTheEndAndAtTheStartRightToLeft() {
        setGrid(vertical = false, reverse = true)
        scrollBy(170f)
        // Reversed in left-to-right, headers are pushed from the right, as in a right-to-left grid
        // that is not reversed.
        assertPushedFromTheRight()

        direction = LayoutDirection.Rtl
        rule.waitForIdle()
        assertPushedFromTheLeft()
    }

    @Test
    fun keysMergeEqualLanesSkipNullAndFollowANewLambda() {
        val lanes = mutableListOf<List<Int>>()
        // Lanes are rows of two, so index / 2 is the lane number. The five entries cover the lanes
        // that fit, at 16, 74, 132, 190 and 248 (lane 5 would start at 306). The recorded items
        // show what each call receives.
        key = { items -> lanes += items.map { it.index }; listOf("A", "A", null, "B", "B")[items.first().index / 2] }
        setGrid(vertical = true)
        // The two A lanes merge into [0, 4). The null lane, items 4 and 5, gets no interval. B
        // covers lanes 3 and 4 as [6, 10), ending at the last visible item.
        assertEquals(listOf("header A [0, 4)", "header B [6, 10)"), headers())
        // Each visible lane reaches the lambda as its own pair of items.
        assertEquals(setOf(listOf(0, 1), listOf(2, 3), listOf(4, 5), listOf(6, 7), listOf(8, 9)), lanes.toSet())

        key = { "C" }
        // Only the key state changed, and the headers already show the new lambda's single merged
        // interval.
        assertEquals(listOf("header C [0, 10)"), headers())
    }

    @Test
    fun oneLaneGivesOneIntervalANullLastLaneNoneAndNoItemsNoHeader() {
        count = 2
        setGrid(vertical = true)
        // Two items fill a single lane, whose first index 0 / 5 gives key 0.
        assertEquals(listOf("header 0 [0, 2)"), headers())

        count = 4
        key = { items -> if (items.first().index < 2) "A" else null }
        // Lane 1 (items 2 and 3) maps to null, so A ends at 2 and no interval follows it.
        assertEquals(listOf("header A [0, 2)"), headers())

        count = 0
        // With no items there are no lanes, so no header is composed.
        assertEquals(emptyList<String>(), headers())
    }
}
