/*
 * Draws the KasaKaydi row at one lazy list index with no day-choosing callback, wiring only the
 * callbacks that store the record in duzenlenenState or silinecekState.
 */
package dorlelin.kasa

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class KasaEkraniItems10Content(
    private val items: List<Any?>,
    private val duzenlenenState: MutableState<KasaKaydi?>,
    private val silinecekState: MutableState<KasaKaydi?>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Any element that is not a KasaKaydi makes this cast throw.
        val x = items[index] as KasaKaydi

        KayitSatiri(x, false, null, {
            duzenlenenState.value = x
        }, {
            silinecekState.value = x
        })
    }
}
