/*
 * Runs a label print on the IO dispatcher, then clears the busy flag and sets the status text and
 * error flag from the outcome.
 */
package dorlelin.etiket

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Yazdırmayı IO iş parçacığında çalıştırır; sonucu göstergelerle duyurur. */
internal suspend fun etiketPenceresiYazdirma(a: EtiketAyar, yazdir: (EtiketAyar) -> Unit, yaziliyor: MutableState<Boolean>, durum: MutableState<String>, hata: MutableState<Boolean>) {
    val hataMesaj = withContext(Dispatchers.IO) { etiketPenceresiYazdirmaSonucu(yazdir, a) }
    // The busy flag is cleared on both success and failure.
    yaziliyor.value = false
    if (hataMesaj == null) {
        // The count shown comes from a.kopya, so kopya = 2 gives "(2 adet)".
        durum.value = "Etiket yazıcıya gönderildi (${a.kopya} adet)."
        hata.value = false
    } else {
        durum.value = "Yazdırılamadı: " + hataMesaj
        hata.value = true
    }
}
