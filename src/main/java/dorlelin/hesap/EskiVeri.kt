/*
 * Reads an older database without touching it, by working on a temporary copy. bul checks the
 * source file, copies it together with its -wal and -shm side files, and creates the reader. Each
 * public query opens a fresh connection on that copy through oku and closes it when done. The
 * helpers ayar and say turn any failure into null or 0, so a missing table or key gives an empty
 * default instead of an exception.
 */
package dorlelin.hesap

import dorlelin.Json
import dorlelin.jList
import dorlelin.jMap
import dorlelin.simdiIso
import dorlelin.str
import dorlelin.veri.Klasor
import dorlelin.veri.Vt
import java.io.File
import java.sql.Connection

/**
 * Eski veritabanının salt okunur okuyucusu. Dosya önce geçici bir kopyaya
 * alınır ([bul]); tüm sorgular bu kopya üzerinde çalışır.
 */
class EskiVeri private constructor(private val kopya: File) {

    /**
     * Each call opens and closes its own connection, so the block must not keep the Connection
     * after it returns.
     */
    fun <T> oku(blok: (Connection) -> T): T =
        Vt.duzAc(kopya).use { blok(it) }

    /**
     * Returns the first deger for key k. It returns null when no row matches or when the query
     * fails, for example because the ayar table is missing.
     */
    private fun ayar(c: Connection, k: String): String? = try {
        c.prepareStatement("SELECT deger FROM ayar WHERE anahtar = ?").use { p ->
            p.setString(1, k); p.executeQuery().use { if (it.next()) it.getString(1) else null }
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Any failure, such as a missing table, is counted as 0.
     */
    private fun say(c: Connection, tablo: String): Int =
        try { c.createStatement().use { s ->
            s.executeQuery("SELECT count(*) FROM $tablo").use { if (it.next()) it.getInt(1) else 0 } }
        } catch (e: Exception) {
            0
        }

    data class Ozet(val cari: Int, val hareket: Int, val servis: Int, val stok: Int, val ikinciEl: Int, val kasa: Int)

    /**
     * The kasa field is filled from the is_kaydi row count.
     */
    fun ozet(): Ozet = oku { c ->
        Ozet(say(c, "cari"), say(c, "hareket"), say(c, "servis"), say(c, "stok"), say(c, "ikinci_el"), say(c, "is_kaydi"))
    }

    /** Eski firma kartı — `ayar.anahtar='firma'` JSON'u. Yoksa eski
     *  "dukkan_adi" / "etiket_dukkan" değerine düşer. */
    fun firma(): Firma = oku { c ->
        val ham = ayar(c, "firma")
        // Malformed JSON becomes null, so it takes the same fallback branch as a missing key.
        val j = ham?.let { try { jMap(Json.oku(it)) } catch (e: Exception) { null } }
        // The fallback uses dukkan_adi if it is not blank, then etiket_dukkan, then an empty name.
        // For example, dukkan_adi "" and etiket_dukkan "X" give "X".
        if (j != null) Firma(
            ad = j.str("ad"), yetkili = j.str("yetkili"), tel = j.str("tel"),
            il = j.str("il"), ilce = j.str("ilce"), adres = j.str("adres"),
            vergiDairesi = j.str("vergiDairesi"), vergiNo = j.str("vergiNo"),
            eposta = j.str("eposta"), web = j.str("web"), altYazi = j.str("altYazi"),
            logo = j.str("logo"),
        ) else Firma((ayar(c, "dukkan_adi")?.takeIf { it.isNotBlank() } ?: ayar(c, "etiket_dukkan")) ?: "")
    }

    /** Eski `ayar.anahtar='kullanicilar'` JSON dizisi.
     *  `sifre == "ESKI"` özel değeri sahip şifresinin (`ayar.sifre`) kullanılacağı
     *  anlamına gelir; burada gerçek şifreye çevrilir. Şifresi boş kalan
     *  kullanıcılar atlanır. */
    fun kullanicilar(): List<Kullanici> = oku { c ->
        val sahipSifre = ayar(c, "sifre")
        val ham = ayar(c, "kullanicilar") ?: return@oku emptyList()
        try {
            jList(Json.oku(ham)).mapNotNull { el ->
                val j = jMap(el)
                val sifreKaynak = j.str("sifre")
                // If the owner password is missing, "ESKI" turns into "", and the next line drops
                // that user.
                val sifre = if (sifreKaynak == "ESKI") sahipSifre ?: "" else sifreKaynak
                if (sifre.isBlank()) return@mapNotNull null
                // Any rol other than "PERSONEL" becomes YONETICI, and unknown permission names are
                // ignored. aktif is false only when the JSON value is exactly false. A blank
                // eklenme gets the current time.
                Kullanici(
                    ad = j.str("ad"),
                    kadi = j.str("kadi"),
                    rol = if (j.str("rol") == "PERSONEL") Rol.PERSONEL else Rol.YONETICI,
                    sifre = sifre,
                    izinler = jList(j["izinler"]).mapNotNull { Izin.entries.firstOrNull { i -> i.name == it } }.toSet(),
                    aktif = j["aktif"] != false,
                    eklenme = j.str("eklenme").ifBlank { simdiIso() },
                    sonGiris = j.str("sonGiris"),
                )
            }
        } catch (e: Exception) {
            // One malformed entry throws away the whole list, not just that entry.
            emptyList()
        }
    }

    /** Eski sahip şifresi (`ayar.sifre`). */
    fun sahipSifresi(): String? = oku { c -> ayar(c, "sifre") }

    /** Eski "açılışta şifre sorulsun" ayarı; kayıt yoksa null. */
    fun girisSorulsun(): Boolean? = oku { c -> ayar(c, "giris_sorulsun")?.let { it == "1" } }

    companion object {
        /** Son seçilen eski veri dosyası; null ise varsayılan konum kullanılır. */
        @Volatile var secilen: File? = null

        /** Dosyanın açılıp `cari` ve `hareket` tablolarının sorgulanabildiğini sınar. */
        fun gecerliMi(dosya: File): Boolean = try {
            Vt.duzAc(dosya).use { c ->
                c.createStatement().use { s ->
                    s.executeQuery("SELECT count(*) FROM cari").use { it.next() }
                    // Both queries must run without throwing; the result of next() is not used.
                    s.executeQuery("SELECT count(*) FROM hareket").use { it.next() }
                }
            }
            true
        } catch (e: Exception) {
            false
        }

        /** [dosya]'yı (varsayılan Klasor.eskiVeri) WAL yan dosyalarıyla birlikte geçici bir kopyaya çekip açar. */
        fun bul(dosya: File = secilen ?: Klasor.eskiVeri): EskiVeri? {
            // A missing file, a directory or an empty file returns null before anything is copied.
            if (!dosya.isFile || dosya.length() == 0L) return null
            return try {
                val k = File.createTempFile("dorlelin-eski-", ".db").also { it.deleteOnExit() }
                dosya.copyTo(k, overwrite = true)
                // The side files are copied under the copy's path plus the same suffix, so pages
                // still in the WAL can be seen in the copy.
                listOf("-wal", "-shm").forEach {
                    val yan = File(dosya.path + it)
                    if (yan.isFile) yan.copyTo(File(k.path + it), overwrite = true)
                }
                EskiVeri(k)
            } catch (e: Exception) {
                // Any copy failure also returns null, just like a missing file.
                null
            }
        }
    }
}
