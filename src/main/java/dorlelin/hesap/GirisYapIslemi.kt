/*
 * Sends a login request with the email and password values read at call time.
 */
package dorlelin.hesap

import androidx.compose.runtime.MutableState

fun girisYapIslemi(
    eposta: MutableState<String>,
    sifre: MutableState<String>
) {
    dorlelin.yedek.HesapApi.girisYap(
        eposta.value,
        sifre.value
    )
}
