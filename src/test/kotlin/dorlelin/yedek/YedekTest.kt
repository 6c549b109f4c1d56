/*
 * Tests creating backups, keeping only the newest ten, uploading to and downloading from the local
 * test server, and restoring onto an emptied data folder. Before each test, tazeKlasor closes any
 * open database and wipes the data folder. Server tests wrap TestOrtam.Sunucu in use, so the stub
 * process is stopped and its temp folder is removed. A restore moves through these steps: hazirla,
 * then geriYuklemeKendiAnahtariAc, then hamVeriAl with admin credentials, then uygulaDosya.
 */
package dorlelin.yedek

import androidx.compose.runtime.mutableStateOf
import dorlelin.veri.Gocler
import dorlelin.veri.Klasor
import dorlelin.veri.Vt
import dorlelin.veri.VtAnahtari
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.File
import java.time.LocalDateTime
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class YedekTest {
    @BeforeEach
    fun temizle() = TestOrtam.tazeKlasor()

    /**
     * The backup is copied out to a temp file so it survives tazeKlasor wiping the data folder.
     */
    private fun disari(f: File) = f.copyTo(File.createTempFile("yedek", ".aypy"), overwrite = true)

    @Test
    fun `yedek baska bilgisayarda yonetici sifresiyle geri yuklenir`(): Unit = runBlocking {
        val vt = TestOrtam.vtAc()
        vt.ayarYaz("deneme", "kayıt 1")
        VtAnahtari.yoneticiyeSarmala("ali", "gizli123")
        // gonder = false skips the upload, because no server is configured in this test.
        assertEquals("Yedek alındı (bu bilgisayara).", Yedek.simdiYedekle(gonder = false))
        val yedek = disari(Yedek.yerelYedekler().single().dosya)
        TestOrtam.tazeKlasor()

        val h = geriYuklemeHazirla(yedek)
        // After the wipe there is no local key, so the own-key attempt fails and credentials are
        // required.
        assertFalse(geriYuklemeKendiAnahtariAc(h))
        val adim = GyAdim.Hazir(h, kodGerekli = true)
        val yanlis = assertThrows(YedekHatasi::class.java) {
            // hamVeriAl is a suspend function, so it needs its own runBlocking inside the
            // assertThrows lambda.
            runBlocking { hamVeriAl(adim, mutableStateOf("ali"), mutableStateOf("yanlis")) }
        }
        assertTrue(yanlis.message!!.startsWith("Kullanıcı adı ya da şifre yanlış"))
        // " Ali", with a leading space and a capital letter, still unwraps the key that was
        // wrapped for "ali".
        uygulaDosya(adim, hamVeriAl(adim, mutableStateOf(" Ali"), mutableStateOf("gizli123")))
        // Reading the setting back proves that both the database and its key were restored.
        Vt.ac().use { assertEquals("kayıt 1", it.ayar("deneme")) }
    }

    @Test
    fun `yedek sunucuya gider, telefon ve yonetici sifresiyle listelenip indirilir`(): Unit = TestOrtam.Sunucu().use { s ->
        val vt = TestOrtam.vtAc()
        vt.ayarYaz("yedek_sunucu", s.adres)
        // The phone number is stored with spaces, but the login at 152 uses none and a different
        // case, and it still succeeds.
        YedekSunucu.erisimKaydet("0532 123 45 67", "ali", "gizli123")
        assertEquals("Yedek alındı ve sunucuya gönderildi.", Yedek.simdiYedekle())
        assertNotNull(vt.ayar("yedek_son_sunucu"))

        val (_, anahtar) = YedekSunucu.erisimGiris("05321234567", "Ali", "gizli123")
        val y = YedekSunucu.liste(anahtar).single()
        // The downloaded bytes must equal the local backup file exactly.
        assertArrayEquals(Yedek.yerelYedekler().single().dosya.readBytes(), YedekSunucu.indir(y, anahtar).readBytes())
        assertThrows(YedekHatasi::class.java) { YedekSunucu.erisimGiris("05321234567", "ali", "yanlis") }
    }

    @Test
    fun `sunucu reddederse yerel yedek kalir ve hata kaydedilir`(): Unit = TestOrtam.Sunucu().use { s ->
        val vt = TestOrtam.vtAc()
        vt.ayarYaz("yedek_sunucu", s.adres)
        // An invalid access key makes the server refuse the upload. The local backup must stay,
        // and the error text is saved to yedek_son_hata.
        vt.ayarYaz("yedek_anahtar", "gecersiz")
        val m = Yedek.simdiYedekle()
        assertTrue(m.startsWith("Yedek bu bilgisayara alındı ama sunucuya gönderilemedi"), m)
        assertEquals(1, Yedek.yerelYedekler().size)
        assertEquals("Bu bilgisayarın sunucu bağlantısı geçersiz. Yeniden bağlanın.", vt.ayar("yedek_son_hata"))
    }

    @Test
    fun `en yeni on yedek kalir, sunucudan inenler de zamanina gore`() {
        TestOrtam.vtAc()
        // One server file dated 2020 plus ten local files dated January 2021 make twelve after
        // olustur. Ten are kept, the new one comes first, and the 2020 file and the 20210101 file
        // are dropped.
        File(Klasor.yedekler, "sunucu-20200101-000000.aypy").writeText("x")
        (1..10).forEach { File(Klasor.yedekler, "dorlelin-yedek-202101%02d-000000.aypy".format(it)).writeText("x") }
        val yeni = Yedek.olustur()
        val kalan = Yedek.yerelYedekler().map { it.dosya.name }
        assertEquals(10, kalan.size)
        assertEquals(yeni.name, kalan.first())
        assertFalse("sunucu-20200101-000000.aypy" in kalan)
        assertFalse("dorlelin-yedek-20210101-000000.aypy" in kalan)
    }

    @Test
    fun `otomatik yedek gunde bir kez`() {
        TestOrtam.vtAc()
        // With no backup yet, a backup is due. Right after olustur it is not, and a time 25 hours
        // later is due again.
        assertTrue(OtomatikYedek.zamaniGeldi())
        Yedek.olustur()
        assertFalse(OtomatikYedek.zamaniGeldi())
        assertTrue(OtomatikYedek.zamaniGeldi(LocalDateTime.now().plusHours(25)))
    }

    @Test
    fun `yeni surumun yedegi ve yedek olmayan dosya reddedilir`() {
        val vt = TestOrtam.vtAc()
        // A version row one above the known migrations makes the backup look as if a newer release
        // created it. anahtarBul rejects it before the empty credentials are ever used.
        vt.calistir("INSERT INTO surum(no, zaman) VALUES (?, ?)", Gocler.liste.size + 1, "2099-01-01T00:00:00")
        val h = GeriYukleme.hazirla(Yedek.olustur())
        val e = assertThrows(YedekHatasi::class.java) { GeriYukleme.anahtarBul(h, "", "") }
        assertTrue(e.message!!.contains("daha yeni bir sürümüyle"))

        val zip = File.createTempFile("bos", ".aypy")
        // A zip holding only a one-byte portal.db entry must be refused by hazirla.
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("portal.db")); it.write(1) }
        assertThrows(YedekHatasi::class.java) { GeriYukleme.hazirla(zip) }
    }

    /**
     * Closes the Vt even when the block throws.
     */
    private fun <T> Vt.use(blok: (Vt) -> T): T = try { blok(this) } finally { kapat() }
}
