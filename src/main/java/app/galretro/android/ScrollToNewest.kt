/*
 * Suspends while animating the list to item 0, the newest message when rows are indexed from the
 * end.
 */
package app.galretro.android

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToNewest(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
