/*
 * Requests an email code with purpose "sifre" for the entered address.
 */
package dorlelin.hesap

import androidx.compose.runtime.MutableState

import dorlelin.yedek.HesapApi

fun sifreKoduIste(eposta: MutableState<String>) {
    HesapApi.kodIste(eposta.value, "sifre")
}
