/*
 * Tests that the database file is written encrypted, that opening it runs every migration in
 * Gocler.liste, and that a wrong key is refused. Also tests that a deleted key file is not
 * silently replaced, and that the raw key comes back through the recovery code or the admin
 * password. Each test first empties the data folder, so Vt.ac starts from nothing.
 */
package dorlelin.veri

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class VtTest {

    /**
     * Deletes everything inside Klasor.kok but keeps the folder itself. If listFiles returns null,
     * for example when the folder is missing, nothing happens.
     */
    private fun temizKlasor() {
        Klasor.kok.listFiles()?.forEach { it.deleteRecursively() }
    }

    @Test
    fun `sifreli veritabani acilir, goclerin hepsi calisir, yanlis anahtar reddedilir`() {
        temizKlasor()
        val vt = Vt.ac()
        // A fresh open must report the version as the number of migrations, which shows that all
        // of them were applied.
        assertEquals(Gocler.liste.size, vt.surum)
        vt.calistir("INSERT INTO kullanici(ad, kadi, rol, sifre, eklenme) VALUES (?,?,?,?,?)", "Ali", "ali", "YONETICI", "x", "2024-01-01")
        vt.kapat()
        // Dosya düz SQLite değil: başlığı şifreli.
        assertFalse(String(Klasor.veritabani.readBytes().copyOf(15), Charsets.ISO_8859_1) == "SQLite format 3")

        val ikinci = Vt.ac()
        assertEquals(Gocler.liste.size, ikinci.surum)
        // The test expects the kadi lookup with "ALI" to find the row stored as "ali".
        assertEquals("Ali", ikinci.tekMetin("SELECT ad FROM kullanici WHERE kadi = ?", "ALI"))
        ikinci.kapat()

        // Opening with any key other than the stored one must throw rather than return a usable
        // database.
        assertThrows(Exception::class.java) { Vt.ac(Klasor.veritabani, VtAnahtari.parola(ByteArray(32))) }
        // dene returns null for a wrong password, but returns the migration version for the
        // correct key.
        assertNull(Vt.dene(Klasor.veritabani, "yanlis"))
        assertEquals(Gocler.liste.size, Vt.dene(Klasor.veritabani, VtAnahtari.al()))
    }

    @Test
    fun `anahtar kaybolunca yenisi uretilmez, kurtarma kodu ve yonetici sifresi anahtari geri verir`() {
        temizKlasor()
        Vt.ac().kapat()
        // The raw key is captured before the key file is deleted, so the unwrapped copies can be
        // compared with it.
        val ham = VtAnahtari.ham()
        VtAnahtari.kurtarmayaSarmala("ABCD-EFGH-JKLM")
        VtAnahtari.yoneticiyeSarmala("Ali", "gizli123")

        Klasor.anahtar.delete()
        // With the key file gone, al throws instead of producing a new key.
        assertThrows(IllegalStateException::class.java) { VtAnahtari.al() }
        // A single changed character in the recovery code yields null.
        assertNull(VtAnahtari.kurtarmaAc(Klasor.anahtarKurtarma, "ABCD-EFGH-JKLX"))
        assertNull(VtAnahtari.yoneticiAc(Klasor.anahtarYonetici, "ali", "yanlis"))
        // "ALI " with a trailing space still unwraps the key wrapped for "Ali".
        assertArrayEquals(ham, VtAnahtari.yoneticiAc(Klasor.anahtarYonetici, "ALI ", "gizli123"))

        // Kod tiresiz ve küçük harfle yazılsa da açar; anahtar yerine konunca veritabanı yine açılır.
        assertEquals(true, VtAnahtari.kurtarmadanGeriYukle(Klasor.anahtarKurtarma, "abcdefghjklm"))
        // This succeeds only if the restored key file matches the database.
        Vt.ac().kapat()
    }
}
