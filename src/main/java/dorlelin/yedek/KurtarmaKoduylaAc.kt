/*
 * On the start-up error card: data copied from another computer has no usable key file here. The
 * recovery code opens the copied anahtar-kurtarma.dat, the key is saved for this computer and the
 * program restarts, opening the data with it.
 */
package dorlelin.yedek

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dorlelin.tasarim.AltinDugme
import dorlelin.tasarim.Alan
import dorlelin.tasarim.Renk
import dorlelin.tasarim.Simge
import dorlelin.tasarim.Uyari
import dorlelin.veri.Klasor
import dorlelin.veri.VtAnahtari
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Kopyalanmış veriyi kurtarma koduyla açar. */
@Composable
fun KurtarmaKoduylaAc() {
    var kod by remember { mutableStateOf("") }
    // Last outcome as its text and an is-error flag; the flag picks red or green at the bottom.
    var mesaj by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var mesgul by remember { mutableStateOf(false) }
    val kapsam = rememberCoroutineScope()
    val dosya = Klasor.anahtarKurtarma
    // Without the recovery file there is nothing for the code to open, so only the warning is
    // drawn and the input is skipped.
    if (!dosya.isFile) {
        Uyari("Veri klasöründe kurtarma dosyası (anahtar-kurtarma.dat) yok; kurtarma koduyla açılamaz.", Renk.turuncu)
        return
    }
    fun ac() {
        // Ignored while a try is running or the code is blank; both the button and Enter come
        // here.
        if (mesgul || kod.isBlank()) return
        mesgul = true
        kapsam.launch {
            // The check runs on the IO dispatcher, and a true result is treated as the key having
            // been saved.
            if (withContext(Dispatchers.IO) { VtAnahtari.kurtarmadanGeriYukle(dosya, kod) }) {
                mesaj = "Anahtar bu bilgisayara kaydedildi. Program kapanıyor; yeniden açın." to false
                // The pause keeps the message on screen for 2.5 seconds before the restart. mesgul
                // stays true, so no second try can start.
                delay(2500)
                GeriYukleme.yenidenBaslat()
            } else {
                mesaj = "Kurtarma kodu yanlış." to true
                // Only a failure frees the input for another try.
                mesgul = false
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
        Alan("Kurtarma kodu", kod, { kod = it }, Modifier.weight(1f), ipucu = "XXXX-XXXX-XXXX", enter = { ac() })
        AltinDugme("Kodla aç", Simge.anahtar, etkin = !mesgul) { ac() }
    }
    mesaj?.let { (m, h) -> Uyari(m, if (h) Renk.kirmizi else Renk.yesil) }
}
