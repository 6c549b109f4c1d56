/*
 * Sends the current email, emailed code and new password values to HesapApi.sifreYenile, in that
 * order.
 */
package dorlelin.hesap

import androidx.compose.runtime.MutableState

import dorlelin.yedek.HesapApi

fun sifreyiYenile(eposta: MutableState<String>, eKod: MutableState<String>, yeniSifre: MutableState<String>) {
    HesapApi.sifreYenile(
        eposta.value,
        eKod.value,
        yeniSifre.value,
    )
}
