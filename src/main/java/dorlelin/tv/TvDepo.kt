/*
 * Stores the IPTV key/value settings as one JSON object in a single file. The file is loaded
 * lazily into an in-memory map on first access and rewritten whole after every change. Reads and
 * writes go through the object's monitor. Saving writes a temporary file and moves it over the
 * real one, and on Windows the bytes pass through DPAPI in both directions. A file lock keeps out
 * a second process, and a one-time import copies iptv-prefixed rows from the older settings table.
 */
package dorlelin.tv

import dorlelin.Json
import dorlelin.jMap
import dorlelin.hesap.EskiVeri
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * IPTV ayar deposu.
 *
 *  1. **Tek süreç:** `tekKopyaKilidi` (tv.kilit) çifte açılışı engeller; okuma ve
 *     yazma yine de synchronized yapılır.
 *  2. **Tmp + atomic rename:** yazımlar önce ayarlar.dat.yeni dosyasına yapılır,
 *     sonra atomic move ile yerine taşınır.
 *
 * Depolama: `%APPDATA%\AyProPortal\tv\ayarlar.dat` — anahtar/değer haritası
 * JSON olarak tutulur; Windows'ta **DPAPI** ile korunur, diğer sistemlerde
 * düz dosya olarak yazılır.
 */
object TvDepo : AyarDeposu {
    /**
     * Falls back to the home directory when APPDATA is unset; mkdirs runs once, on first use, and
     * its result is not checked.
     */
    val klasor: File by lazy {
        val appdata = System.getenv("APPDATA") ?: System.getProperty("user.home")
        File(appdata, "DorleLinPortal/tv").apply { mkdirs() }
    }
    private val dosya get() = File(klasor, "ayarlar.dat")
    private val windows = System.getProperty("os.name").lowercase().contains("win")

    /**
     * Loaded on the first read or write; after that the map is the only source, so later changes
     * made to the file from outside are not seen.
     */
    private val harita: MutableMap<String, String> by lazy { oku() }

    override fun oku(anahtar: String): String? = synchronized(this) { harita[anahtar] }

    /**
     * A null value deletes the key; every call rewrites the whole file.
     */
    override fun yaz(anahtar: String, deger: String?) = synchronized(this) {
        if (deger == null) harita.remove(anahtar) else harita[anahtar] = deger
        kaydet()
    }

    private fun oku(): MutableMap<String, String> {
        val f = dosya
        // A missing file just means no settings yet, and nothing is renamed.
        if (!f.isFile) return mutableMapOf()
        return try {
            val acik = unprotectBytes(f.readBytes())
            val m = jMap(Json.oku(String(acik, Charsets.UTF_8)))
            // Every value becomes a string, and a JSON null becomes an empty string, so
            // oku(anahtar) returns "" for it rather than null.
            m.mapValues { (_, v) -> v?.toString() ?: "" }.toMutableMap()
        } catch (e: Exception) {
            // bozuk/çözülemez depo — kenara yedekle, taze başla (sessiz kayıp değil: .bozuk dosya kalır)
            try {
                // The unreadable file is moved aside under a millisecond-stamped name so the next
                // save cannot overwrite it; if the rename fails, the map still starts empty.
                f.renameTo(File(klasor, "ayarlar-bozuk-${System.currentTimeMillis()}.dat"))
            } catch (e1: Exception) {
            }
            mutableMapOf()
        }
    }

    private fun kaydet() {
        try {
            // The whole map is serialised on each save, and the temporary file name is fixed, so
            // saves depend on callers holding the monitor.
            val ham = Json.yaz(harita).toByteArray(Charsets.UTF_8)
            val gecici = File(klasor, "ayarlar.dat.yeni")
            gecici.writeBytes(protectBytes(ham))
            // If writing or moving fails, the exception is swallowed and the in-memory map stays
            // ahead of the disk until a later save succeeds.
            Files.move(
                gecici.toPath(), dosya.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (e: Exception) {
            // yazım başarısızsa dosya dokunulmadan kalır (atomic rename yalnızca başarılıda)
        }
    }

    /**
     * protectBytes and unprotectBytes must stay paired; on non-Windows systems both return the
     * bytes unchanged, so the file holds plain JSON there.
     */
    private fun protectBytes(b: ByteArray): ByteArray =
        if (windows) com.sun.jna.platform.win32.Crypt32Util.cryptProtectData(b) else b

    private fun unprotectBytes(b: ByteArray): ByteArray =
        if (windows) com.sun.jna.platform.win32.Crypt32Util.cryptUnprotectData(b) else b

    // ── tek-kopya kilidi ──────────────────────────────────────────────────
    private var kilit: java.nio.channels.FileLock? = null
    /**
     * Both fields keep the lock and its channel referenced; nothing here releases them, so the
     * lock is held for the rest of the process.
     */
    private var kanal: java.nio.channels.FileChannel? = null

    /** true = bu örnek tek kopya (kilidi aldı). false = zaten bir tv örneği var. */
    fun tekKopyaKilidi(): Boolean = try {
        val path = File(klasor, "tv.kilit").toPath()
        val k = java.nio.channels.FileChannel.open(
            path, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE,
        )
        // tryLock returns null when another process holds the lock; the channel is then closed and
        // false is returned.
        val l = k.tryLock()
        if (l == null) { k.close(); false } else { kanal = k; kilit = l; true }
    } catch (e: Exception) {
        // Any failure counts as success, so the app still starts, but without the single-instance
        // guard.
        true // kilit dosyası açılamadıysa açılışı engelleme
    }

    // ── tek seferlik EskiVeri aktarımı ────────────────────────────────────
    /** eski ayar tablosundaki iptv_* anahtarlarını bir kez aktarır. → aktarılan sayı. */
    fun eskidenAktar(): Int {
        // The marker key makes the import run once; it is written even when nothing was copied or
        // the query failed.
        if (oku("tv_eski_aktarildi") != null) return 0
        var sayi = 0
        try {
            EskiVeri.bul()?.oku { c ->
                c.prepareStatement("SELECT anahtar, deger FROM ayar WHERE anahtar LIKE 'iptv%'").use { p ->
                    p.executeQuery().use { r ->
                        synchronized(this) {
                            while (r.next()) {
                                // Rows with a null key or value are skipped.
                                val k = r.getString(1) ?: continue
                                val v = r.getString(2) ?: continue
                                if (k == "iptv_kayitlar") continue // aktarılmaz
                                // Existing keys win, so only missing ones are filled in; these map
                                // changes are not saved here.
                                if (harita[k] == null) { harita[k] = v; sayi++ }
                            }
                        }
                    }
                }
            }
        } catch (_: Exception) {}
        // This save also persists the rows added above, because kaydet writes the whole map.
        yaz("tv_eski_aktarildi", sayi.toString())
        return sayi
    }
}
