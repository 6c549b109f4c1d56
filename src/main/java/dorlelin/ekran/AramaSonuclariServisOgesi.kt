/*
 * Draws one Servis search-result row, showing the status name in its durumRengi colour; tapping
 * the row opens ServisiDetayi.
 */
package dorlelin.ekran

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dorlelin.servis.durumRengi
import dorlelin.tarihGoster
import dorlelin.veri.Servis

/** Servis ögesinin gövdesi. */
@Composable
internal fun AramaSonuclariServisOgesi(items: List<Any>, index: Int) {
    val s = items[index] as Servis
    // A blank cihaz shows as "(cihaz yok)"; a blank telefon or date is dropped before the parts
    // are joined with " · ".
    SonucSatiri(Kisim.SERVIS, "${s.cihaz.ifBlank { "(cihaz yok)" }} · ${s.musteri}",
        listOf("No ${s.no}", s.telefon, tarihGoster(s.tarih))
            .filter { it.isNotBlank() }.joinToString(" · "),
        s.durumu.ad, durumRengi(s.durumu),
        remember(s) { ServisGezinme(s) })
}
