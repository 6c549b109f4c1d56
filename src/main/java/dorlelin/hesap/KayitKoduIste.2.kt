/*
 * Asks HesapApi for an email code: purpose "ekle" if dukkanaBagli(), else "kayit".
 */
package dorlelin.hesap

import androidx.compose.runtime.MutableState

import dorlelin.yedek.HesapApi

fun kayitKoduIste(eposta: MutableState<String>) {
    HesapApi.kodIste(eposta.value, if (HesapApi.dukkanaBagli()) "ekle" else "kayit")
}
