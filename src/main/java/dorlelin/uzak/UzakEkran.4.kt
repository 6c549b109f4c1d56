/*
 * Builds the remote-connection window, keeping its tab, code, password, busy, error and viewer
 * state and passing it to the content composable that changes it. While tab 1 is shown, work
 * repeats in the background; once the content sets a viewer, a separate screen shows it until
 * closed.
 */
package dorlelin.uzak

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import dorlelin.tasarim.Pencere
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
private fun UzakPenceresi(kapat: () -> Unit) {
    val sekme = remember { mutableStateOf(0) }
    val kod = remember { mutableStateOf("") }
    val bsifre = remember { mutableStateOf("") }
    val mesgul = remember { mutableStateOf(false) }
    val hata = remember { mutableStateOf<String?>(null) }
    val izleyici = remember { mutableStateOf<UzakIzleyici?>(null) }
    val kapsam = rememberCoroutineScope()
    // Sekme 1 aciksa defter yuklenir, ardindan gorev 15 saniyede bir arka planda tekrarlanir.
    LaunchedEffect(sekme.value) {
        // Because the effect is keyed on the tab, switching tabs cancels the running loop; any tab
        // other than 1 just ends the new run here.
        if (sekme.value != 1) return@LaunchedEffect
        UzakDefter.yukle()
        while (true) {
            // The repeated task runs on the IO dispatcher, keeping it off the composition thread.
            withContext(Dispatchers.IO) { uzakPenceresiGorev() }
            delay(15_000)
        }
    }

    Pencere(
        baslik = "Uzaktan bağlantı",
        alt = "Kod ve şifreyle ekranınızı paylaşın ya da başka bir bilgisayara bağlanın.",
        ikon = Simge.anahtar,
        vurgu = Renk.altin,
        genislik = 600.dp,
        onKapat = kapat,
        sekmelerSonra = {
            UzakPenceresiBaslikEylemleri(
                kapat = kapat,
                rowScope = this
            )
        }
    ) {
        UzakPenceresiIcerik(
            sekme = sekme,
            hata = hata,
            mesgul = mesgul,
            kapsam = kapsam,
            kod = kod,
            bsifre = bsifre,
            izleyici = izleyici,
            columnScope = this
        )
    }

    // Read once into a local so the null check smart-casts and the close callback acts on this
    // same viewer.
    val aktifIzleyici = izleyici.value
    if (aktifIzleyici != null) {
        UzakEkrani(aktifIzleyici) { aktifIzleyici.kapat(); izleyici.value = null }
    }
}
