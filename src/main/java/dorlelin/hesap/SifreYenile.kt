/*
 * Sends the address, code and new password on the IO dispatcher to reset the password, then sets
 * the done message.
 */
package dorlelin.hesap

import androidx.compose.runtime.MutableState
import dorlelin.yedek.HesapApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** E-posta, kod ve yeni şifreyi sunucuya gönderip şifreyi yeniler. */
suspend fun sifreYenile(
    epostaDelegate: MutableState<String>,
    kodDelegate: MutableState<String>,
    sifreDelegate: MutableState<String>,
    bittiDelegate: MutableState<String>
) {
    withContext(Dispatchers.IO) {
        HesapApi.sifreYenile(epostaDelegate.value, kodDelegate.value, sifreDelegate.value)
    }
    // Reached only if the reset call returns without throwing; the message points to signing in
    // next.
    bittiDelegate.value = "Şifreniz yenilendi. Şimdi \"Hesabım var\" ile giriş yapabilirsiniz."
}
