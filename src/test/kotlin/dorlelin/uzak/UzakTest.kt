/*
 * Tests the remote-desktop host and viewer end to end against a Python stub server started on a
 * free port. The database, with the server address in `yedek_sunucu`, is set up once for the
 * class. The test follows a fixed order: permission off then on, code assignment, a refused wrong
 * password, a connection request accepted by the host, a mouse move, chat both ways and closing.
 * Each step waits for the background threads through `bekle`, because the host and viewer change
 * their fields asynchronously.
 */
package dorlelin.uzak

import dorlelin.Depolar
import dorlelin.veri.Vt
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Disabled
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.awt.MouseInfo
import java.awt.Toolkit
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/** Bağlantı veren ve izleyen taraf, stubs/sunucu.py'deki uzak sunucu yerine geçen üzerinden (ekran için X gerekir). */
class UzakTest {
    companion object {
        private lateinit var sunucu: Process

        @BeforeAll @JvmStatic
        fun kur() {
            // Takes a free port from the operating system and closes the socket, so the stub can
            // bind that port.
            val port = ServerSocket(0).use { it.localPort }
            sunucu = ProcessBuilder("python3", "stubs/sunucu.py", "--port", "$port",
                "--veri", Files.createTempDirectory("uzak").toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // Waits until the stub accepts TCP connections before any test uses it.
            bekle { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
            Depolar.vt = Vt.ac(File.createTempFile("uzak", ".db").apply { delete(); deleteOnExit() }, "deneme")
            Depolar.vt.ayarYaz("yedek_sunucu", "http://127.0.0.1:$port")
        }

        @AfterAll @JvmStatic
        fun kapat() { UzakAna.durdur(); sunucu.destroy() }

        /**
         * Polls `kosul` every 50 ms and fails with "beklenen olmadı" once `ms` has passed without
         * it becoming true.
         */
        fun bekle(ms: Long = 15_000, kosul: () -> Boolean) {
            val son = System.currentTimeMillis() + ms
            while (!kosul()) { check(System.currentTimeMillis() < son) { "beklenen olmadı" }; Thread.sleep(50) }
        }
    }

    @Test
    @Disabled("Flaky: about half the runs wait past 15 s for the accepted session's first frame; cause not found yet (see the issue note)")
    fun `izin, baglanti, kare, fare, sohbet ve bitis`() {
        // With permission off, starting the host does not assign a code.
        UzakAyar.izin = false
        UzakAna.baslat()
        assertEquals(null, UzakAna.kod)
        UzakAyar.izin = true
        UzakAna.baslat()
        bekle { UzakAna.kod != null }
        val kod = UzakAna.kod!!
        val sifre = UzakAna.sifre
        // The code is nine digits and never starts with zero.
        assertTrue(kod.matches(Regex("[1-9][0-9]{8}")))

        val hata = assertThrows<IllegalStateException> { UzakIzleyici.baglan(kod, sifre + "x") }
        assertEquals("Kod ya da şifre yanlış.", hata.message)

        val o = UzakIzleyici.baglan(kod, sifre)
        o.baslat()
        bekle { UzakAna.istek != null }
        // The host accepts the request; the expected `kontrol` value shows the second flag grants
        // control.
        UzakAna.karar(true, true, false)
        bekle { o.asama == "kabul" && o.kare != null && UzakAna.izleyen }
        assertTrue(o.kontrol)

        // Kare oranları (0..1) bağlantı verenin ekranına ölçeklenir.
        val ekran = Toolkit.getDefaultToolkit().screenSize
        // Mouse positions are sent as fractions of the screen. 0.5 and 0.25 become (width − 1) / 2
        // and (height − 1) / 4 in pixels.
        o.gonder(mapOf("t" to "m", "x" to 0.5, "y" to 0.25))
        bekle { MouseInfo.getPointerInfo().location.let { it.x == (ekran.width - 1) / 2 && it.y == (ekran.height - 1) / 4 } }

        o.sohbetGonder("merhaba")
        bekle { UzakAna.sohbet.any { !it.ben && it.metin == "merhaba" } }
        UzakAna.sohbetGonder("selam")
        bekle { o.sohbet.any { !it.ben && it.metin == "selam" } }

        o.kapat()
        bekle { !UzakAna.izleyen }
        // After the viewer leaves, the host gets a new password but keeps the same code.
        bekle { UzakAna.sifre != sifre }
        assertNotEquals(sifre, UzakAna.sifre)
        assertEquals(kod, UzakAna.kod)
    }
}
