/*
 * Runs the sample-label print off the main thread and reports the result through two Compose
 * states: a status text and an error flag.
 */
package dorlelin.etiket

import androidx.compose.runtime.MutableState
import dorlelin.veri.IkinciEl
import dorlelin.veri.Servis
import dorlelin.veri.Stok
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deneme etiketi basma: seçili türün örneğini verilen [EtiketAyar] ile yazdırır, sonucu göstergelere yazar. */
internal suspend fun etiketAyarlariYazdirma(t: EtiketTuru, ornekler: List<Servis>, no: Int, ayar: EtiketAyar, ieOrnekler: List<IkinciEl>, ie: IkinciElEtiketSecim, stOrnek: Stok, st: StokEtiketSecim, durum: MutableState<String>, hata: MutableState<Boolean>) {
    // The caller suspends until printing ends, so the states below are written only once the
    // outcome is known.
    val hataMesaj = withContext(Dispatchers.IO) { etiketAyarlariYazdirmaSonucu(t, ornekler, no, ayar, ieOrnekler, ie, stOrnek, st) }
    if (hataMesaj == null) {
        durum.value = "Deneme etiketi yazıcıya gönderildi."
        hata.value = false
    } else {
        // Any non-null result is an error text, shown after the fixed prefix.
        durum.value = "Yazdırılamadı: " + hataMesaj
        hata.value = true
    }
}
