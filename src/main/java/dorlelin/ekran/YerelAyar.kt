/*
 * Settings of this computer that are read before the database opens (theme, scale, window size)
 * or that belong to the machine rather than the shop: a properties file in the data folder,
 * read once and written back on every change.
 */
package dorlelin.ekran

import dorlelin.veri.Klasor
import java.io.File
import java.util.Properties

/** Bu bilgisayara ait ayarlar: veri klasöründe `yerel.properties`. */
object YerelAyar {
    private val dosya: File get() = File(Klasor.kok, "yerel.properties")

    private val ayarlar: Properties by lazy {
        Properties().apply { try { dosya.takeIf { it.isFile }?.reader(Charsets.UTF_8)?.use { load(it) } } catch (_: Exception) { } }
    }

    @Synchronized
    fun oku(anahtar: String): String? = ayarlar.getProperty(anahtar)

    /** null değer anahtarı siler. */
    @Synchronized
    fun yaz(anahtar: String, deger: String?) {
        if (deger == null) ayarlar.remove(anahtar) else ayarlar.setProperty(anahtar, deger)
        val gecici = File(dosya.path + ".tmp")
        gecici.writer(Charsets.UTF_8).use { ayarlar.store(it, null) }
        if (!gecici.renameTo(dosya)) { gecici.copyTo(dosya, overwrite = true); gecici.delete() }
    }
}
