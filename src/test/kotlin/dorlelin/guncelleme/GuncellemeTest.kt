/*
 * Exercises the update check and download against local HTTP servers on free ports. The methods
 * run in a fixed order because Guncelleme keeps its state in one object shared across them.
 * Version comparison comes first, then six offers that must all be refused, then a real offer
 * whose file is downloaded and checked against its hash. Each setup resets the data folder and
 * points guncelleme_sunucu at the server.
 */
package dorlelin.guncelleme

import com.sun.net.httpserver.HttpServer
import dorlelin.yedek.TestOrtam
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import java.io.File
import java.net.InetSocketAddress

/** Guncelleme.yeni yalnız dolar, boşalmaz: önce şerit göstermeyen durumlar denenir. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class GuncellemeTest {
    /**
     * Polls Guncelleme.durum every 100 ms for up to 200 rounds, about 20 seconds, then asserts so
     * that a timeout reports the last status.
     */
    private fun bekle(beklenen: String) {
        repeat(200) { if (Guncelleme.durum == beklenen) return; Thread.sleep(100) }
        assertEquals(beklenen, Guncelleme.durum)
    }

    /**
     * The path in the system temp folder where the downloaded installer is expected to land.
     */
    private val hedef get() = File(System.getProperty("java.io.tmpdir"), "DorleLinPortal2-2.3.0.exe")

    @Test @Order(1)
    fun `surum karsilastirma`() {
        // Version parts compare as numbers, so 2.10 beats 2.9. A missing part equals zero, so 2.2
        // matches 2.2.0. 2.2.2-beta sorts below 2.2.3.
        assertTrue(surumKarsilastir("2.10", "2.9") > 0)
        assertEquals(0, surumKarsilastir("2.2", "2.2.0"))
        assertTrue(surumKarsilastir("2.2.2-beta", "2.2.3") < 0)
    }

    @Test @Order(2)
    fun `ayni, eski ya da kurala uymayan surum serit gostermez`() {
        TestOrtam.tazeKlasor()
        val vt = TestOrtam.vtAc()
        // 64 hex characters, the length of a SHA-256 digest written in hex.
        val sha = "ab".repeat(32)
        // In order, the offers are: the same version, an older one, a version not in dotted form,
        // a file outside /indir/, a path escaping with .., and a hash that is not hex.
        val cevaplar = listOf(
            """{"surum":"2.2.2","dosya":"/indir/a.exe","sha256":"$sha"}""",
            """{"surum":"2.1.9","dosya":"/indir/a.exe","sha256":"$sha"}""",
            """{"surum":"v3","dosya":"/indir/a.exe","sha256":"$sha"}""",
            """{"surum":"3.0.0","dosya":"/baska/a.exe","sha256":"$sha"}""",
            """{"surum":"3.0.0","dosya":"/indir/../a.exe","sha256":"$sha"}""",
            """{"surum":"3.0.0","dosya":"/indir/a.exe","sha256":"xyz"}""",
        )
        var sira = 0
        // Port 0 lets the system pick a free port, which is read back through s.address.port.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Each request gets the next response, so the n-th kontrolEt call sees the n-th offer.
        s.createContext("/indir/surum.json") { x ->
            val b = cevaplar[sira++].toByteArray(); x.sendResponseHeaders(200, b.size.toLong()); x.responseBody.use { it.write(b) }
        }
        s.start()
        try {
            vt.ayarYaz("guncelleme_sunucu", "http://127.0.0.1:${s.address.port}/")
            cevaplar.forEach { _ -> Guncelleme.kontrolEt(); assertNull(Guncelleme.yeni) }
        } finally { s.stop(0) }
    }

    @Test @Order(3)
    fun `yeni surum bulunur, iner ve ozeti tutar, bozuk inen reddedilir`(): Unit = TestOrtam.Sunucu().use { sv ->
        TestOrtam.tazeKlasor()
        TestOrtam.vtAc().ayarYaz("guncelleme_sunucu", sv.adres)
        // 200,000 bytes of the repeating run 0 to 250, so a byte-exact comparison catches any
        // change.
        val dosya = File(sv.veri, "guncelleme/DorleLinPortal-2.3.0.exe").apply { parentFile.mkdirs(); writeBytes(ByteArray(200_000) { (it % 251).toByte() }) }
        Guncelleme.kontrolEt()
        assertEquals("2.3.0", Guncelleme.yeni?.surum)

        // guncelle works in the background, so its outcome is awaited through bekle.
        Guncelleme.guncelle()
        bekle("Önizlemede kurulum yapılmaz (dosya indi ve doğrulandı).")
        assertTrue(hedef.readBytes().contentEquals(dosya.readBytes()))

        // Teklif alındıktan sonra sunucudaki dosya değişti: inen dosyanın özeti tutmaz.
        dosya.writeBytes(ByteArray(200_000) { 7 })
        Thread.sleep(300)
        Guncelleme.guncelle()
        bekle("Güncellenemedi: İndirilen dosya bozuk geldi, tekrar deneyin.")
        // A download whose hash does not match is not left at the target path.
        assertFalse(hedef.exists())
    }
}
