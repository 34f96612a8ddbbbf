/*
 * Suspends until the lazy list finishes animating its scroll to the index.
 */
package com.ixviria.messenger

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollListToItem(list: LazyListState, index: Int) {
    list.animateScrollToItem(index)
}
