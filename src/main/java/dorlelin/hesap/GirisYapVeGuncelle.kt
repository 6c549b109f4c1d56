/*
 * Signs in off the main thread, then updates the Compose state and calls the callback on the
 * caller's context.
 */
package dorlelin.hesap

import androidx.compose.runtime.MutableState
import dorlelin.yedek.HesapApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Kadı+şifreyle giriş yapar; ardından kayıtlı kadıyı ve durum yazısını günceller.
    Sunucu çağrısı Dispatchers.IO'da yapılır. */
suspend fun girisYapVeGuncelle(
    hesapAcildi: () -> Unit,
    kadiDelegate: MutableState<String>,
    sifreDelegate: MutableState<String>,
    kadiKayitliDelegate: MutableState<String>,
    bittiDelegate: MutableState<String>
) {
    withContext(Dispatchers.IO) { HesapApi.girisYap(kadiDelegate.value, sifreDelegate.value) }
    // Runs only after sign-in returns; if it throws, no state changes and the callback is skipped.
    kadiKayitliDelegate.value = HesapApi.kadi()
    bittiDelegate.value = "Giriş yapıldı."
    hesapAcildi()
}
