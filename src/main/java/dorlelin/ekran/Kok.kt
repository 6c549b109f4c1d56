/*
 * Chooses the top-level screen from the shared Gezinme state: its current Kisim picks the
 * background colour, home page or section screen, and its ayarlarAcik flag shows the settings
 * window. Every section screen receives a callback that sends navigation back to Kisim.ANA.
 */
package dorlelin.ekran

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dorlelin.Depolar
import dorlelin.guncelleme.GuncellemeSeridi
import dorlelin.hesap.HesapDeposu
import dorlelin.ikinciel.IkinciElEkrani
import dorlelin.kasa.KasaEkrani
import dorlelin.portal.PazarEkrani
import dorlelin.portal.SohbetEkrani
import dorlelin.servis.ServisEkrani
import dorlelin.stok.StokEkrani
import dorlelin.tasarim.zemin
import dorlelin.uzak.UzakSeridi
import dorlelin.veresiye.VeresiyeEkrani

// The main screen composable: lays out the update and remote bars, then the
// home page or the section chosen in the navigation state beside the rail,
// and opens the settings window when it is requested.
@Composable
fun Kok(depo: HesapDeposu) {
    // The background colour follows the current section, so it changes with every navigation.
    Column(Modifier.fillMaxSize().zemin(Gezinme.kisim.renk)) {
        GuncellemeSeridi()
        UzakSeridi()
        // weight(1f) gives this box all the height the two bars leave free.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            if (Gezinme.kisim == Kisim.ANA) {
                AnaSayfa(depo)
            } else {
                // Only non-home sections get the Ray rail, with the section screen filling the
                // width beside it.
                Row(Modifier.fillMaxSize()) {
                    Ray(depo)
                    Box(Modifier.weight(1f).fillMaxHeight()) {
                        when (Gezinme.kisim) {
                            Kisim.VERESIYE -> VeresiyeEkrani(Depolar.veresiye, { Gezinme.git(Kisim.ANA) })
                            Kisim.KASA -> KasaEkrani(Depolar.kasa, { Gezinme.git(Kisim.ANA) })
                            Kisim.SERVIS -> ServisEkrani(Depolar.servis, { Gezinme.git(Kisim.ANA) })
                            Kisim.STOK -> StokEkrani(Depolar.stok, { Gezinme.git(Kisim.ANA) })
                            Kisim.IKINCI -> IkinciElEkrani(Depolar.ikinciEl, { Gezinme.git(Kisim.ANA) })
                            // PAZAR and SOHBET take no store from Depolar, only the back callback.
                            // Any section not listed here falls through to BolumEkrani.
                            Kisim.PAZAR -> PazarEkrani { Gezinme.git(Kisim.ANA) }
                            Kisim.SOHBET -> SohbetEkrani { Gezinme.git(Kisim.ANA) }
                            else -> BolumEkrani(Gezinme.kisim)
                        }
                    }
                }
            }
        }
    }
    // The window sits outside the Column, and closing it only clears the flag.
    if (Gezinme.ayarlarAcik) {
        AyarlarPenceresi(depo, onKapat = { Gezinme.ayarlarAcik = false })
    }
}
