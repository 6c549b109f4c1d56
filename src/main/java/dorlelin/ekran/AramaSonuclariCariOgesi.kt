/*
 * Draws one CariOzet search-result row through SonucSatiri; tapping the row opens
 * Ekran.VeresiyeciDetayi for that cari's id.
 */
package dorlelin.ekran

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dorlelin.tasarim.Renk
import dorlelin.tl
import dorlelin.veresiye.CariOzet

/** Cari ögesinin gövdesi. */
@Composable
internal fun AramaSonuclariCariOgesi(items: List<Any>, index: Int) {
    // Throws ClassCastException if the item at index is not a CariOzet.
    val o = items[index] as CariOzet
    SonucSatiri(Kisim.VERESIYE, o.cari.ad,
        listOf(o.cari.telefon, o.cari.adres.replace('\n', ' '))
            .filter { it.isNotBlank() }.joinToString(" · "),
        tl(o.bakiye),
        when {
            // A positive bakiye gets Renk.kirmizi, a negative one Renk.yesil, and zero Renk.soluk.
            o.bakiye > 0 -> Renk.kirmizi
            o.bakiye < 0 -> Renk.yesil
            else -> Renk.soluk
        },
        remember(o) { CariGezinme(o) })
}
