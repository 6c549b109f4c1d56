/*
 * Logs in to the backup server, stores the access key in state, then loads the backup list into
 * state.
 */
package dorlelin.yedek

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sunucudan al: önce giriş yapıp anahtarı al, sonra yedek listesini getir. */
internal suspend fun sunucuBaglantisiKur(
    sunucuTel: MutableState<String>, sunucuKadi: MutableState<String>,
    sunucuSifre: MutableState<String>, anahtar: MutableState<String>,
    sunucuListesi: MutableState<List<SunucuYedegi>>
) {
    val anahtarOke = withContext(Dispatchers.IO) {
        sunucuAnahtariAl(sunucuTel, sunucuKadi, sunucuSifre)
    }
    // The key must be stored before the list call, which reads it from this state.
    anahtar.value = anahtarOke
    val liste = withContext(Dispatchers.IO) { sunucuListesiAl(anahtar) }
    // State is written after withContext returns, on the caller's dispatcher.
    sunucuListesi.value = liste
}
