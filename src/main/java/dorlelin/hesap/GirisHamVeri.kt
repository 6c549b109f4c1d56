/*
 * Calls anahtarBul on a prepared backup and turns any Exception it throws into a null result.
 */
package dorlelin.hesap

import androidx.compose.runtime.MutableState

fun girisHamVeri(
    h: dorlelin.yedek.GeriYukleme.Hazirlik,
    eposta: MutableState<String>,
    sifre: MutableState<String>
): kotlin.ByteArray? {
    return try {
        dorlelin.yedek.GeriYukleme.anahtarBul(
            h,
            eposta.value.trim().lowercase(),
            sifre.value
        )
    } catch (e: Exception) {
        null
    }
}
