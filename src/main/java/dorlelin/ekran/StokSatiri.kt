/*
 * Draws the Stok at a list index as a SonucSatiri in the STOK section, with a remembered
 * StokGezinme as its last argument.
 */
package dorlelin.ekran

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dorlelin.tasarim.Renk
import dorlelin.veri.Stok

// Arama sonuçlarında bir stok kaydının satırı
internal class StokSatiri(private val list: List<Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val k = list[i] as Stok
        // An adet of zero or below, negatives included, shows red "tükendi", while 5 shows a
        // dimmed "5 adet". The subtitle joins the non-blank kategori and kod with " · ".
        SonucSatiri(
            Kisim.STOK,
            k.ad,
            listOf(k.kategori, k.kod).filter { it.isNotBlank() }.joinToString(" · "),
            if (k.adet <= 0) "tükendi" else "${k.adet} adet",
            if (k.adet <= 0) Renk.kirmizi else Renk.soluk,
            remember(k) { StokGezinme(k) }
        )
    }
}
