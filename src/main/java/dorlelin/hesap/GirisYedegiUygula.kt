/*
 * Does the same as eskiYedegiUygula: hands the prepared backup, raw bytes, key and both states to
 * yedegiUygula.
 */
package dorlelin.hesap

import androidx.compose.runtime.MutableState

fun girisYedegiUygula(
    h: dorlelin.yedek.GeriYukleme.Hazirlik,
    ham: kotlin.ByteArray,
    anahtar: String,
    eposta: MutableState<String>,
    sifre: MutableState<String>
) {
    yedegiUygula(eposta, sifre, h, ham, anahtar)
}
