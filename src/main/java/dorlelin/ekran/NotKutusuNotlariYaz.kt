/*
 * Passes the list currently held in notlar to notlariYaz.
 */
package dorlelin.ekran

import androidx.compose.runtime.MutableState

/** Güncel notları kaydeder. */
private suspend fun notKutusuNotlariYaz(notlar: MutableState<List<PanoNot>>) {
    notlariYaz(notlar.value)
}
