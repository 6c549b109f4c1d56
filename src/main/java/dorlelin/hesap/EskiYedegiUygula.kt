/*
 * Applies a prepared backup by handing it, its raw bytes, the key and both states to yedegiUygula.
 */
package dorlelin.hesap

import androidx.compose.runtime.MutableState

fun eskiYedegiUygula(
    h: dorlelin.yedek.GeriYukleme.Hazirlik,
    ham: kotlin.ByteArray,
    anahtar: String,
    eposta: MutableState<String>,
    sifre: MutableState<String>
) {
    yedegiUygula(eposta, sifre, h, ham, anahtar)
}
