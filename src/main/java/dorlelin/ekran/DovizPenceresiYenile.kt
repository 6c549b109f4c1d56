/*
 * Fetches a fresh rate on the IO dispatcher; on success it saves the rate with Doviz.yaz, puts it
 * in kur and passes it to yenilendi, and otherwise writes an error message to durum.
 */
package dorlelin.ekran

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Kuru arka planda yeniden çeker ve sonucu durumlara yazar. */
private suspend fun dovizPenceresiYenile(
    yenilendi: (Doviz.Kur) -> Unit,
    yenileniyor: MutableState<Boolean>,
    kur: MutableState<Doviz.Kur?>,
    durum: MutableState<String?>,
) {
    val yeni = withContext(Dispatchers.IO) { dovizPenceresiKurCek() }
    // Cleared whether or not a rate came back, so the refreshing flag ends once the fetch returns.
    yenileniyor.value = false
    if (yeni != null) {
        Doviz.yaz(yeni)
        kur.value = yeni
        yenilendi(yeni)
    } else {
        durum.value = "Kur alınamadı. İnternet bağlantısını kontrol edin."
    }
}
