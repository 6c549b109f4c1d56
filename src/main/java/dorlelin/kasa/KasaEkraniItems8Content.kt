/*
 * Draws the KasaKaydi row at one lazy list index and wires its three callbacks to the screen's
 * shared state: choosing the record's day, storing it in duzenlenenState, or storing it in
 * silinecekState.
 */
package dorlelin.kasa

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class KasaEkraniItems8Content(
    private val items: List<Any?>,
    private val gunState: MutableState<LocalDate>,
    private val yilState: MutableState<Int>,
    private val ayState: MutableState<Int>,
    private val aramaState: MutableState<String>,
    private val duzenlenenState: MutableState<KasaKaydi?>,
    private val silinecekState: MutableState<KasaKaydi?>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Every element of items must be a KasaKaydi, or this cast throws ClassCastException.
        val x = items[index] as KasaKaydi

        // Kaydin gununu sec, sonra aramayi temizle.
        KayitSatiri(x, true, {
            // tarih must be ISO yyyy-MM-dd text, or parse throws DateTimeParseException.
            val date = LocalDate.parse(x.tarih)
            kasaEkraniGunSec(gunState, yilState, ayState, date)
            aramaState.value = ""
        }, {
            duzenlenenState.value = x
        }, {
            silinecekState.value = x
        })
    }
}
