/*
 * Serves images by URL from an in-memory LRU map, then an optional disk folder, then HTTP. getir
 * checks hazir and yok first, then reads or downloads the bytes on the IO dispatcher under a
 * six-permit semaphore, scales them with kucult, and stores the result keyed by size and URL. Both
 * collections are locked on themselves, so any thread may call in.
 */
package dorlelin.tv

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

// Resimler: afiş ve kanal logoları. Küçültülmüş resimler bellekte, indirilen baytlar
// (klasor verilmişse) diskte önbelleklenir.
object Resimler {
    // en son kullanılan en çok 500 resmi tutan önbellek; anahtar "boyut|url"
    private val bellek = object : LinkedHashMap<String, ImageBitmap>(256, 0.75f, true) {
        // The map is access-ordered (third constructor argument true), so once size passes 500,
        // each insert drops the least recently used entry.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 500
    }
    private val olmayan = HashSet<String>()  // indirilemeyen/çözülemeyen url'ler (tekrar çekilmez)
    private val sinir = Semaphore(6) // aynı anda en çok 6 indirme
    var klasor: File? = null         // disk önbelleği klasörü

    // Bellekte hazır resmi döndürür; yoksa null.
    fun hazir(url: String, boyut: Int): ImageBitmap? {
        // Even reads take the lock, because get on an access-ordered map reorders its entries.
        synchronized(bellek) { return bellek["$boyut|$url"] }
    }
    fun yok(url: String): Boolean {
        synchronized(olmayan) { return url in olmayan }
    }

    // Resmi önbellekten alır ya da indirir. Aynı anda yapılan indirmeleri sinir sınırlar.
    suspend fun getir(url: String, boyut: Int): ImageBitmap? {
        hazir(url, boyut)?.let { return it }
        if (yok(url) || !httpMi(url)) return null // daha önce başarısız olan ya da http olmayan adres
        sinir.withPermit {
        return withContext(Dispatchers.IO) {
                try {
                    // The disk file name is the first 32 characters of sha256(url); with klasor
                    // null, the disk is never read or written.
                    val dosya = klasor?.let { File(it, sha256(url).take(32)) }
                    val veri = if (dosya != null && dosya.isFile) dosya.readBytes()
                    else httpAc(url, "VLC/3.0.24 LibVLC/3.0.24", 15000).use {
                        // At most 3 shl 20 = 3,145,728 bytes are read, and they are saved to disk
                        // before they are decoded.
                        val b = it.readNBytes(3 shl 20); if (dosya != null) { dosya.parentFile.mkdirs(); dosya.writeBytes(b) }; b
                    }
                    // A decode failure or any exception adds the URL to olmayan, so later calls
                    // return null without another network attempt.
                    kucult(veri, boyut)?.also { synchronized(bellek) { bellek["$boyut|$url"] = it } }
                        ?: run { synchronized(olmayan) { olmayan.add(url) }; null }
                } catch (_: Exception) { synchronized(olmayan) { olmayan.add(url) }; null }
            }
        }
    }

    // Uzun kenarı boyut'u aşan resmi orantılı olarak küçültür; çözülemezse null.
    private fun kucult(veri: ByteArray, boyut: Int): ImageBitmap? = runCatching {
        val img = Image.makeFromEncoded(veri)
        val uzun = maxOf(img.width, img.height)
        if (uzun <= boyut) img.toComposeImageBitmap() else {
            // Example: a 1200x800 image with boyut 300 gives o = 0.25 and a 300x200 surface;
            // coerceAtLeast keeps a very thin side at 1 pixel.
            val o = boyut.toFloat() / uzun
            val w = (img.width * o).toInt().coerceAtLeast(1)
            val h = (img.height * o).toInt().coerceAtLeast(1)
            val yuzey = Surface.makeRasterN32Premul(w, h)
            yuzey.canvas.drawImageRect(img, Rect.makeWH(w.toFloat(), h.toFloat()))
            yuzey.makeImageSnapshot().toComposeImageBitmap()
        }
    }.getOrNull()
}
