/*
 * Asks for an email code whose purpose depends on whether the device is linked to a shop, then
 * marks it sent and shows a note.
 */
package dorlelin.hesap

import androidx.compose.runtime.MutableState
import dorlelin.yedek.HesapApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** E‑postaya kod gönderilmesini ister: cihaz bir dükkâna bağlıysa "ekle", değilse "kayit" amacıyla. */
suspend fun kayitKoduIste(
    epostaDelegate: MutableState<String>,
    kodGittiDelegate: MutableState<Boolean>,
    notDelegate: MutableState<String>
) {
    withContext(Dispatchers.IO) {
        // The link check also runs on the IO dispatcher, just before the request.
        HesapApi.kodIste(epostaDelegate.value, if (HesapApi.dukkanaBagli()) "ekle" else "kayit")
    }
    kodGittiDelegate.value = true
    notDelegate.value = "Kod gönderildi. Gelen kutusuna bakın, görünmezse spam klasörünü kontrol edin."
}
