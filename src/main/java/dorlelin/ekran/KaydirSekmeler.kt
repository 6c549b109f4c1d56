/*
 * Shifts a lazy tab list by a pixel offset, and can only be called from a coroutine.
 */
package dorlelin.ekran

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

/* Sekme şeridini verilen miktar kadar kaydırır. */
suspend fun kaydirSekmeler(sekmeler: LazyListState, miktar: Float) {
    sekmeler.scrollBy(miktar)
}
