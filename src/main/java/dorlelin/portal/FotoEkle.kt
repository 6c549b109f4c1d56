/*
 * Turns the chosen files into photo bytes plus a preview image and appends them to the list of new
 * photos. The work runs on the IO dispatcher. The list is capped so that old and new photos
 * together stay within six. The busy message is set first and is always cleared in finally.
 */
package dorlelin.portal

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Seçilen fotoğrafları hazırlayıp önizlemeyle birlikte yeni fotoğraflar listesine ekler.
 * Eski ve yeni fotoğraflar toplamı 6'yı geçmez. Yükleme yapmaz.
 */
internal suspend fun fotoEkle(
    mesgul: MutableState<String?>,
    secilen: List<File>,
    yeniFotolar: MutableState<List<Pair<ByteArray, ImageBitmap>>>,
    eskiFotolar: MutableState<List<String>>,
    hata: MutableState<String?>,
) {
    mesgul.value = "Fotoğraflar hazırlanıyor…"
    try {
        // Hazırlama + decode IO threadinde — ana thread takılmaz.
        val hazir = withContext(Dispatchers.IO) {
            secilen.map { f ->
                fotoHazirla(f).let { b -> b to baytResim(b)!! }
            }
        }
        // Earlier new photos keep priority. For example, with 4 old photos, 1 new photo and 3
        // chosen files, only the existing new photo and the first chosen one are kept.
        yeniFotolar.value = (yeniFotolar.value + hazir).take(6 - eskiFotolar.value.size)
    } catch (e: Exception) {
        // One failing file discards the whole batch, and the list stays unchanged.
        hata.value = e.message
    } finally {
        mesgul.value = null
    }
}
