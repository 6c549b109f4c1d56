/*
 * Resolves the data folder under APPDATA, falling back to the user's home, and derives the
 * database, key and backup paths from it. kok is created once on first use, while yedekler is
 * created on every read.
 */
package dorlelin.veri

import java.io.File

/** Veriyi %APPDATA%\AyProPortal\ altında tutar (APPDATA yoksa kullanıcı klasörü). */
object Klasor {
    val kok: File by lazy {
        val ad = System.getenv("APPDATA") ?: System.getProperty("user.home")
        File(ad, "DorleLinPortal").apply { mkdirs() }
    }
    val veritabani: File get() = File(kok, "portal.db")
    val anahtar: File get() = File(kok, "anahtar.dat")
    val anahtarKurtarma: File get() = File(kok, "anahtar-kurtarma.dat")
    val anahtarYonetici: File get() = File(kok, "anahtar-yonetici.dat")
    val yedekler: File get() = File(kok, "yedekler").apply { mkdirs() }
    /** Eski Veresiye programının veritabanı. */
    val eskiVeri: File get() {
        // Uses the same base as kok but outside DorleLinPortal, and nothing is created here.
        val ad = System.getenv("APPDATA") ?: System.getProperty("user.home")
        return File(ad, "Veresiye/veresiye.db")
    }
}
