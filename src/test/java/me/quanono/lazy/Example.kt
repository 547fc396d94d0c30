/*
 * Opens a desktop window with a three-column grid of 60 labelled cells and overlays StickyHeaders
 * on it inside a Box, so each four-row section shows its title pinned at the top. Both composables
 * share one LazyGridState, through which the headers follow the grid's scroll.
 */
package me.quanono.lazy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.singleWindowApplication

private const val SECTIONS = 5
private const val COLUMNS = 3
/**
 * Each section is four full rows, so no row mixes two sections and a row's first item decides its
 * section. Rows 0 to 3 hold items 0 to 11, and row 4 starts at item 12.
 */
private const val ITEMS_PER_SECTION = 4 * COLUMNS

/** The README's example: a grid of a few sections, with each section's header stuck over it. */
fun main() = singleWindowApplication(title = "Sticky headers") {
    val state = rememberLazyGridState()
    // The Box lets matchParentSize give the headers exactly the grid's bounds.
    Box(Modifier.fillMaxSize()) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(COLUMNS),
            modifier = Modifier.fillMaxSize(),
            state = state,
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            items(SECTIONS * ITEMS_PER_SECTION) { index ->
                BasicText(
                    "Item $index",
                    Modifier.height(100.dp).background(Color.LightGray).wrapContentSize()
                )
            }
        }
        // The key runs once per row, and row 4 gives 12 / 12 = 1. Equal keys merge four rows into
        // one interval, and the label adds 1 so that sections are numbered from 1.
        StickyHeaders(
            state = state,
            key = { items -> items.first().index / ITEMS_PER_SECTION },
            modifier = Modifier.matchParentSize(),
        ) { interval ->
            BasicText(
                "Section ${interval.key + 1}",
                Modifier.fillMaxWidth().background(Color.DarkGray).padding(8.dp),
                style = TextStyle(color = Color.White),
            )
        }
    }
}
