/*
 * Cleans up when an effect ends by passing the current note list to notlariYaz.
 */
package dorlelin.ekran

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/* Not kutusu ekrandan kalkarken son notları kaydeder. */
class NotKutusuTemizleyici(private val son: State<MutableList<String>>) : DisposableEffectResult {
    override fun dispose() {
        // Reads the State at dispose time, so the newest list is passed.
        notlariYaz(son.value)
    }
}
