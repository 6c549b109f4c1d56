/*
 * Draws the IkinciEl at a list index as a SonucSatiri in the IKINCI section, with a remembered
 * IkinciElGezinme as its last argument.
 */
package dorlelin.ekran

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dorlelin.tasarim.Renk
import dorlelin.veri.IkinciEl

// Arama sonuçlarında bir ikinci el kaydının satırı
internal class IkinciElSatiri(private val list: List<Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val e = list[i] as IkinciEl
        // The title falls back to tur when cihaz is blank. Blank kod, seri or satici are dropped,
        // so "A1", "", "B" gives "A1 · B". The IkinciElGezinme is rebuilt only when the record
        // changes.
        SonucSatiri(
            Kisim.IKINCI,
            e.cihaz.ifBlank { e.tur },
            listOf(e.kod, e.seri, e.satici).filter { it.isNotBlank() }.joinToString(" · "),
            if (e.satildi) "Satıldı" else "Stokta",
            if (e.satildi) Renk.soluk else Renk.yesil,
            remember(e) { IkinciElGezinme(e) }
        )
    }
}
