/*
 * Asks for a password-reset code on the IO dispatcher, then records on the caller's context that
 * it was sent.
 */
package dorlelin.hesap

import androidx.compose.runtime.MutableState
import dorlelin.yedek.HesapApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Şifre yenileme için e‑postaya bir kod gönderilmesini ister. */
suspend fun sifreKoduIste(
    epostaDelegate: MutableState<String>,
    kodGittiDelegate: MutableState<Boolean>,
    notDelegate: MutableState<String>
) {
    withContext(Dispatchers.IO) { HesapApi.kodIste(epostaDelegate.value, "sifre") }
    kodGittiDelegate.value = true
    // The note stays neutral about whether the address has an account.
    notDelegate.value = "Bu adreste hesap varsa kod gönderildi."
}
