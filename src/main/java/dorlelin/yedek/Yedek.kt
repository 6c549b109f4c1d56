/*
 * Builds, lists and prunes local .aypy zip backups. simdiYedekle raises the YedekDurumu.calisiyor
 * flag, calls olustur, then optionally passes the finished file to YedekSunucu. olustur snapshots
 * the database, zips it under a hidden temporary name, renames the result into place, records the
 * time, prunes old files and bumps YedekDurumu.surum so observers refresh.
 */
package dorlelin.yedek

import dorlelin.Depolar
import dorlelin.simdiIso
import dorlelin.veri.Klasor
import dorlelin.veri.Vt
import java.io.File
import java.time.LocalDateTime
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Yerel yedek (.aypy) üretir. Zip arşivinin içinde bir bilgi dosyası, veritabanının anlık kopyası
 * ve varsa anahtar dosyaları bulunur.
 *
 * Aynı anda iki yedeğin yazılmaması için üretim senkronize blok içinde yapılır.
 */
object Yedek {
    /**
     * Lock used only by olustur's synchronized block.
     */
    private val kilit = Any()

    /** Mevcut yedekler, en yeniden eskiye. */
    fun yerelYedekler(): List<YerelYedek> =
        (Klasor.yedekler.listFiles { f -> f.isFile && f.name.endsWith(".aypy") } ?: emptyArray())
            .map { YerelYedek(it, zamanCoz(it.name)) }
            .sortedByDescending { it.zaman }

    private fun zamanCoz(ad: String): LocalDateTime? {
        // Takes the first run of eight digits, a dash and six digits, parsed with AD_BICIMI; null
        // when it is absent or unparsable.
        val eslesme = Regex("(\\d{8}-\\d{6})").find(ad) ?: return null
        return try { LocalDateTime.parse(eslesme.groupValues[1], AD_BICIMI) } catch (e: Exception) { null }
    }

    /** Yerel bir yedek üretir; veritabanı önce anlık bir kopyaya alınır. */
    fun olustur(vt: Vt = Depolar.vt): File = synchronized(kilit) {
        // The name embeds the time in AD_BICIMI, so zamanCoz can read it back.
        val ad = "dorlelin-yedek-${LocalDateTime.now().format(AD_BICIMI)}.aypy"
        val hedef = File(Klasor.yedekler, ad)
        // Both temporary names start with a dot and do not end in .aypy, so yerelYedekler never
        // lists them.
        val gecici = File(Klasor.yedekler, ".$ad.yaziliyor")
        val veritabaniKopya = File(Klasor.yedekler, ".$ad.db")
        try {
            // The zip copies this snapshot rather than the live database file.
            vt.anlikKopya(veritabaniKopya)
            // Firma adı bilgi dosyasına yazılır; okunamazsa boş bırakılır.
            val firma = try { vt.tekMetin("SELECT ad FROM firma WHERE id = 1") ?: "" } catch (e: Exception) { "" }

            // use closes the zip before the rename below, so the archive is complete when it gets
            // its final name.
            ZipOutputStream(gecici.outputStream().buffered()).use { z ->
                z.putNextEntry(ZipEntry("bilgi.txt"))
                // Key=value lines; newlines in the firm name are replaced so each key stays on one
                // line.
                z.write(
                    ("bicim=AYPY1\n" +
                        "zaman=${simdiIso()}\n" +
                        "program=2.2.2\n" +
                        "sema=${vt.surum}\n" +
                        "firma=${firma.replace('\n', ' ')}\n").toByteArray()
                )
                z.closeEntry()

                z.putNextEntry(ZipEntry("portal.db"))
                veritabaniKopya.inputStream().use { it.copyTo(z) }
                z.closeEntry()

                // Key files are optional and are skipped when absent.
                if (Klasor.anahtarYonetici.isFile) {
                    z.putNextEntry(ZipEntry("anahtar-yonetici.dat"))
                    z.write(Klasor.anahtarYonetici.readBytes())
                    z.closeEntry()
                }
                if (Klasor.anahtarKurtarma.isFile) {
                    z.putNextEntry(ZipEntry("anahtar-kurtarma.dat"))
                    z.write(Klasor.anahtarKurtarma.readBytes())
                    z.closeEntry()
                }
            }
            // Geçici dosya yazılınca hedef ada taşınır; yarım yedek hedef adla görünmez.
            check(gecici.renameTo(hedef)) { "Yedek dosyası yazılamadı" }
        } finally {
            // Runs on success and failure; after a successful rename gecici no longer exists, so
            // its delete does nothing.
            veritabaniKopya.delete()
            gecici.delete()
        }
        // Reached only when no exception was thrown above.
        vt.ayarYaz("yedek_son_yerel", simdiIso())
        // Pruning runs after the new file exists, so it counts among the kept ten.
        yerelleriAyikla()
        YedekDurumu.surum++
        hedef
    }

    /** Cihazda yalnızca en yeni 10 yedek tutulur — daha eskiler silinir. */
    private fun yerelleriAyikla() {
        // Relies on newest-first time order (downloaded server backups included): with 12
        // backups, the two oldest are deleted.
        yerelYedekler().drop(10).forEach { it.dosya.delete() }
    }

    /**
     * Elle tek seferlik yedekleme. [gonder] açıksa ve sunucu ayarlıysa yedek sunucuya da gönderilir.
     */
    fun simdiYedekle(gonder: Boolean = true): String {
        // A second call while one is running fails instead of waiting.
        if (YedekDurumu.calisiyor) throw YedekHatasi("Yedekleme zaten sürüyor.")
        YedekDurumu.calisiyor = true
        try {
            val hedef = olustur()
            if (gonder && YedekSunucu.acik()) {
                try {
                    // Only YedekHatasi is caught here; other exceptions propagate.
                    YedekSunucu.gonderHazirla(hedef)
                } catch (e: YedekHatasi) {
                    // Yerel yedek zaten alındı — yalnızca gönderim başarısız oldu.
                    return "Yedek bu bilgisayara alındı ama sunucuya gönderilemedi: ${e.message}"
                }
                return "Yedek alındı ve sunucuya gönderildi."
            }
            return "Yedek alındı (bu bilgisayara)."
        } finally {
            // Clears the flag on every path, including the early returns.
            YedekDurumu.calisiyor = false
        }
    }
}
