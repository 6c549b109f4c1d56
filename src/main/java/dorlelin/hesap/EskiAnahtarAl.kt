/*
 * Returns whatever HesapApi.yedekIcinGiris gives for the current email and password values.
 */
package dorlelin.hesap

import androidx.compose.runtime.MutableState

fun eskiAnahtarAl(
    eposta: MutableState<String>,
    sifre: MutableState<String>
): String {
    return dorlelin.yedek.HesapApi.yedekIcinGiris(
        eposta.value,
        sifre.value
    )
}
