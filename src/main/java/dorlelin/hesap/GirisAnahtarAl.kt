/*
 * Makes the same call as eskiAnahtarAl and returns yedekIcinGiris's result for the current email
 * and password.
 */
package dorlelin.hesap

import androidx.compose.runtime.MutableState

fun girisAnahtarAl(
    eposta: MutableState<String>,
    sifre: MutableState<String>
): String {
    return dorlelin.yedek.HesapApi.yedekIcinGiris(
        eposta.value,
        sifre.value
    )
}
