/*
 * Renders the appearance and notification settings, where each chip or switch writes its choice
 * into shared objects (Tema, Bildirim, UzakAyar). Theme and scale choices are also saved to
 * YerelAyar under the keys "tema" and "olcek". Each switch keeps its own remembered state: it is
 * seeded from its shared object once, and every toggle flips that state and then copies it back.
 */
package dorlelin.ekran

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dorlelin.portal.Bildirim
import dorlelin.tasarim.AnahtarSatiri
import dorlelin.tasarim.BolumEtiketi
import dorlelin.tasarim.Cip
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Tema
import dorlelin.tasarim.TemaSecimi
import dorlelin.uzak.UzakAna
import dorlelin.uzak.UzakAyar
import kotlin.math.abs

// Lays out the theme, text scale and notification settings rows.
@Composable
private fun GorunumAyari() {
    BolumEtiketi("Tema")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One chip per TemaSecimi entry; the chip is selected when it equals Tema.secim, and the
        // choice is saved by its enum name.
        TemaSecimi.entries.forEach { t ->
            val ad = t.ad
            Cip(ad, Tema.secim == t, Renk.altinKoyu) {
                Tema.secim = t
                YerelAyar.yaz("tema", t.name)
            }
        }
    }
    BolumEtiketi("Yazı ve düğme büyüklüğü")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(0.9f to "Küçük", 1f to "Normal", 1.12f to "Büyük",
            1.25f to "Çok büyük").forEach { (o, ad) ->
            val secim = Tema.olcek
            // The scale is a float, so selection uses a 0.01 tolerance instead of exact equality:
            // with olcek at 1.12, only "Büyük" matches, since its neighbours differ by 0.12 and
            // 0.13.
            Cip(ad, abs(secim - o) < 0.01f, Renk.altinKoyu) {
                Tema.olcek = o
                // The scale is saved as float text, for example "1.25".
                YerelAyar.yaz("olcek", o.toString())
            }
        }
    }
    BolumEtiketi("Bildirimler")
    // remember reads Bildirim.koseAcik only on first composition; after that, the local state
    // drives the switch.
    var kose by remember { mutableStateOf(Bildirim.koseAcik) }
    AnahtarSatiri("Bireysel mesajda köşe bildirimi ve ses",
        "Kapalıyken yalnız simge yanıp söner, sayı görünür. Genel oda bildirim vermez.",
        kose, Modifier.fillMaxWidth(), onDegistir = {
            kose = !kose
            Bildirim.koseAcik = kose
        })
    var uzakBildirim by remember { mutableStateOf(UzakAyar.bildirim) }
    AnahtarSatiri("Uzaktan bağlantı isteğinde bildirim ve ses",
        "Biri bu bilgisayara bağlanmak isteyince köşe bildirimi ve ses çıkar. İzin penceresi her durumda açılır.",
        uzakBildirim, Modifier.fillMaxWidth(), onDegistir = {
            uzakBildirim = !uzakBildirim
            UzakAyar.bildirim = uzakBildirim
        })
    // Turning permission on starts nothing; only switching it off calls UzakAna.durdur, and it
    // does so after UzakAyar.izin is updated.
    var uzakIzin by remember { mutableStateOf(UzakAyar.izin) }
    AnahtarSatiri("Uzaktan bağlantı vermeye izin ver",
        "Kapalıyken bu bilgisayar için bağlantı kodu açılamaz. Başka bilgisayara bağlanmak her zaman serbest.",
        uzakIzin, Modifier.fillMaxWidth(), onDegistir = {
            uzakIzin = !uzakIzin
            UzakAyar.izin = uzakIzin
            // Withdrawing permission also stops any running remote session.
            if (!uzakIzin) UzakAna.durdur()
        })
}
