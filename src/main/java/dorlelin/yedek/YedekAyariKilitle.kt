/*
 * Runs the lock update on the IO dispatcher, then posts the success message and increments
 * YedekDurumu.surum, always in that order.
 */
package dorlelin.yedek

import androidx.compose.runtime.MutableState

import dorlelin.Depolar
import dorlelin.hesap.Kullanici

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Yedek kilidini [k] için [sifre] ile ayarlar, sonucu [mesaj] ile bildirir
 * ve yedek durumunun sürümünü artırır.
 */
suspend fun yedekAyariKilitle(k: Kullanici, sifre: String, mesaj: MutableState<Pair<String, Boolean>?>) {
    // If yedekKilidi throws, the message and counter below are never updated.
    withContext(Dispatchers.IO) { Depolar.hesap.yedekKilidi(k, sifre, true) }
    mesaj.value = "Tamam: yedek artık yönetici şifrenizle açılabilir." to false
    YedekDurumu.surum++
}
