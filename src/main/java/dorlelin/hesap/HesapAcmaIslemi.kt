/*
 * Registers a new account and then publishes the result through Compose states. The blocking
 * HesapApi.kayitOl call runs on the IO dispatcher. Only after it returns are the registered
 * username and message set and hesapAcildi called. If it throws, none of them run.
 */
package dorlelin.hesap

import androidx.compose.runtime.MutableState
import dorlelin.yedek.HesapApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun hesapAcmaIslemi(
    hesapAcildi: () -> Unit,
    kadiDelegate: MutableState<String>,
    epostaDelegate: MutableState<String>,
    sifreDelegate: MutableState<String>,
    kodDelegate: MutableState<String>,
    kadiKayitliDelegate: MutableState<String>,
    bittiDelegate: MutableState<String>
) {
    withContext(Dispatchers.IO) {
        // Sends the four form values as they stand at this moment, plus the current firm's name.
        HesapApi.kayitOl(
            kadiDelegate.value, epostaDelegate.value, sifreDelegate.value, kodDelegate.value,
            FirmaDurumu.firma.ad
        )
    }
    // Kayıttan sonra kullanıcı adı HesapApi'den okunur
    kadiKayitliDelegate.value = HesapApi.kadi()
    bittiDelegate.value = "Hesabınız açıldı. Kullanıcı adınız: ${kadiDelegate.value}"
    hesapAcildi()
}
