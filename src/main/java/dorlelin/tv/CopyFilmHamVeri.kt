/*
 * Loads a film's raw data on the IO dispatcher, puts the text on the clipboard, then reports its
 * character count through hamMesaj.
 */
package dorlelin.tv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Ham film verisini panoya kopyalar ve sonucu mesaj olarak bildirir.
internal suspend fun copyFilmHamVeri(m: IptvModel, f: Film, hamMesaj: MutableState<String>) {
    // If the load throws, the error text takes its place, so that text is what gets copied and
    // counted.
    val ham = try {
        withContext(Dispatchers.IO) { loadFilmHamVeri(m, f) }
    } catch (e: Exception) {
        "Alınamadı: ${e.message}"
    }
    panoyaKopyala(ham)
    hamMesaj.value = "Ham film verisi panoya kopyalandı (${ham.length} karakter). Yapıştırıp gönderebilirsiniz."
}
