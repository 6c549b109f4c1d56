/*
 * Returns GeriYukleme.anahtarBul's nullable result for a prepared backup and both state values,
 * passed without trimming.
 */
package dorlelin.hesap

import androidx.compose.runtime.MutableState

fun eskiHamVeri(
    h: dorlelin.yedek.GeriYukleme.Hazirlik,
    eskiKadi: MutableState<String>,
    eskiSifre: MutableState<String>
): kotlin.ByteArray? {
    return dorlelin.yedek.GeriYukleme.anahtarBul(
        h,
        eskiKadi.value,
        eskiSifre.value
    )
}
