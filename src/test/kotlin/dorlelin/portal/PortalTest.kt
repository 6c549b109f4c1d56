/*
 * Runs the portal code against two python3 scripts, started as a local server and a local relay on
 * free ports, with all data in one temporary folder. Setup waits for both ports to accept
 * connections and points the backup, portal and relay settings at them. The test methods run in a
 * fixed order and build on each other. The first fills the local event store. The second
 * registers, connects the relay and gets approved, and the third publishes a listing as that
 * member and then hides it as admin.
 */
package dorlelin.portal

import dorlelin.Depolar
import dorlelin.veri.Vt
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.assertThrows

/** Portal işleri, stubs/ altındaki sunucu ve röle yedekleriyle, programın kendi koduyla. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class PortalTest {
    companion object {
        private val veri = Files.createTempDirectory("portal-test").toFile()
        /**
         * Each port is found by binding port 0 and closing the socket, leaving the port free for a
         * script to bind.
         */
        private val port = ServerSocket(0).use { it.localPort }
        private val rport = ServerSocket(0).use { it.localPort }
        private val surecler = mutableListOf<Process>()

        /**
         * Output goes to a log named after the script's file name, for example sunucu.py.log.
         */
        private fun calistir(vararg komut: String): Process =
            ProcessBuilder("python3", *komut).redirectErrorStream(true).redirectOutput(File(veri, "${komut[0].substringAfter('/')}.log")).start()

        @BeforeAll @JvmStatic
        fun kur() {
            surecler += calistir("stubs/sunucu.py", "--port", "$port", "--veri", veri.path)
            surecler += calistir("stubs/relay.py", "--port", "$rport", "--veri", veri.path)
            // Blocks until each port accepts a TCP connection, or fails once the wait limit
            // passes.
            for (p in listOf(port, rport)) bekle { runCatching { Socket("127.0.0.1", p).close() }.isSuccess }
            Depolar.vt = Vt.ac(File(veri, "portal.db"), "deneme")
            Depolar.vt.ayarYaz("yedek_sunucu", "http://127.0.0.1:$port")
            Depolar.vt.ayarYaz("portal_sunucu", "http://127.0.0.1:$port")
            Depolar.vt.ayarYaz("portal_relay", "ws://127.0.0.1:$rport")
        }

        @AfterAll @JvmStatic
        fun bitir() { Relay.durdur(); surecler.forEach { it.destroy() } }

        /**
         * Polls the condition every 100 ms until it holds; once sn seconds have passed, check
         * throws IllegalStateException.
         */
        private fun bekle(sn: Int = 15, kosul: () -> Boolean) {
            val son = System.currentTimeMillis() + sn * 1000
            while (!kosul()) { check(System.currentTimeMillis() < son) { "beklenen olmadı" }; Thread.sleep(100) }
        }

        /**
         * Runs the operator script with the given command and requires exit code 0.
         */
        private fun operator(vararg komut: String) =
            assertEquals(0, ProcessBuilder("python3", "stubs/portal.py", "--veri", veri.path, *komut).start().waitFor())
    }

    /** Başka bir dükkânın imzaladığı olay. */
    private fun baskasinin(gizli: ByteArray, tur: Int, et: List<List<String>>, icerik: String, zaman: Long): Olay {
        val yazar = NostrKripto.hex(NostrKripto.acikAnahtar(gizli))
        val id = NostrKripto.olayId(yazar, zaman, tur, et, icerik)
        return Olay(id, yazar, zaman, tur, et, icerik, NostrKripto.hex(NostrKripto.imzala(NostrKripto.hexCoz(id), gizli)))
    }

    @Test @Order(1)
    fun depoIlanDurumunuVeOkunmamislariOlaylardanKurar() {
        val g = NostrKripto.yeniGizli()
        val t = System.currentTimeMillis() / 1000 - 100
        // Every version shares the author and the d tag x1, so each newer one replaces the
        // previous listing at the same address.
        fun ilan(durum: String, z: Long) = baskasinin(g, 30402, listOf(listOf("d", "x1"), listOf("title", "iPhone 11"),
            listOf("price", "1500", "TRY"), listOf("dorlelin_tur", "ikinciel"), listOf("status", durum)), "Temiz", z)
        PortalDepo.kaydet(ilan("active", t))
        PortalDepo.kaydet(ilan("sold", t + 1))
        val i = PortalDepo.ilanlar().single()
        // The price 1500 in TRY is stored as 150_000, one hundred times the tag value.
        assertTrue(i.satildi); assertEquals(150_000, i.fiyat); assertEquals(IlanTuru.IKINCIEL, i.tur)
        PortalDepo.kaydet(ilan("deleted", t + 2))
        // An older event arriving after the deletion does not bring the listing back.
        PortalDepo.kaydet(ilan("active", t))          // eski sürüm yeniden gelse de silinmiş kalır
        assertTrue(PortalDepo.ilanlar().isEmpty())
        assertNull(PortalDepo.ilan(i.adres))
        // İmzası tutmayan olay saklanmaz.
        PortalDepo.kaydet(ilan("active", t + 3).copy(icerik = "Değiştirilmiş"))
        assertTrue(PortalDepo.ilanlar().isEmpty())

        // The message is encrypted with the key shared between the sender and this install's
        // identity, and it is tagged with that identity's public key.
        val k = NostrKripto.sohbetAnahtari(g, NostrKripto.hexCoz(Kimlik.acik))
        val dm = baskasinin(g, 4, listOf(listOf("p", Kimlik.acik)), NostrKripto.sifrele("""{"v":1,"m":"Ekran var mı?"}""", k), t + 5)
        PortalDepo.kaydet(dm)
        // The received message counts as unread until okunduYap marks that sender's chat as read.
        assertEquals(1, PortalDepo.okunmamisToplam())
        assertEquals("Ekran var mı?", PortalDepo.mesajlar(dm.yazar).single().metin)
        PortalDepo.okunduYap(dm.yazar)
        assertEquals(0, PortalDepo.okunmamisToplam())
    }

    @Test @Order(2)
    fun basvuruOnaylanincaUyeOlurAnahtarUyusmazsaYok() {
        // A new install starts with no membership; applying moves it to BEKLIYOR.
        assertEquals(UyelikDurumu.YOK, PortalApi.durum())
        runBlocking { Portal.kaydet("Dükkân A", "Ali", "0555", "Ankara", "Çankaya", false) }
        assertEquals(UyelikDurumu.BEKLIYOR, Portal.durum)
        // Onaysız dükkânın yayını rölece geri çevrilir.
        Relay.baslat(); bekle { Relay.bagli }
        // Before approval the relay turns down a public post, which surfaces as a PortalHatasi
        // with this text.
        val e = assertThrows<PortalHatasi> { PortalGonder.genel("merhaba") }
        assertTrue(e.message!!.startsWith("Üyeliğiniz pazar yerine henüz işlenmedi"))

        // The operator script approves member 1. Refreshing then shows ONAYLI and the shop name on
        // the member list, but no admin rights.
        operator("onayla", "1")
        assertEquals(UyelikDurumu.ONAYLI, Portal.durumuYenile())
        assertEquals("Dükkân A", Portal.uyeler[Kimlik.acik]?.ad)
        assertFalse(Portal.yonetici)

        // Sunucudaki anahtar bu kurulumunki değilse onay geçmez.
        val baska = MiniJson.yaz(mapOf("pubkey" to "b".repeat(64), "ad" to "Dükkân A", "tel" to "0555", "il" to "Ankara"))
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI("http://127.0.0.1:$port/uyelik"))
            .header("Authorization", "Bearer ${Depolar.vt.ayar("yedek_anahtar")}")
            .POST(HttpRequest.BodyPublishers.ofString(baska)).build(), HttpResponse.BodyHandlers.ofString())
        assertEquals(UyelikDurumu.YOK, PortalApi.durum())
        PortalApi.basvur("Dükkân A", "Ali", "0555", "Ankara", "Çankaya")
        assertEquals(UyelikDurumu.ONAYLI, PortalApi.durum())
    }

    @Test @Order(3)
    fun ilanRoledenAbonelikleGeriGelirYoneticiGizleyince() {
        val i = PortalGonder.ilan(null, IlanTuru.PARCA, "iPhone 11 ekran", "Orijinal", 150_000, "Ankara", "Çankaya",
            emptyList(), false, "")!!
        // Yerel kopya silinir; ilan rölenin aboneliğinden (canlı ya da yeniden bağlanınca) yeniden gelmeli.
        Thread.sleep(300)
        // Deleting the local listing rows and then reconnecting means the listing can come back
        // only through the relay subscription.
        Depolar.vt.calistir("DELETE FROM portal_olay WHERE tur = 30402")
        Relay.yenidenBaglan()
        bekle { PortalDepo.ilan(i.adres) != null }
        assertEquals("iPhone 11 ekran", PortalDepo.ilanlar().single().baslik)

        // Yönetici gizleyince herkesin listesinden kalkar.
        assertThrows<PortalHatasi> { PortalApi.gizle(i.adres, true, "Spam", i.baslik) }
        operator("yonetici", "1")
        Portal.durumuYenile()
        assertTrue(Portal.yonetici)
        PortalApi.gizle(i.adres, true, "Spam", i.baslik)
        // After the member data is refreshed, the listing is marked hidden and gone from the local
        // list.
        Portal.uyeleriTazele()
        assertTrue(Portal.gizlenmis(i.adres))
        assertTrue(PortalDepo.ilanlar().isEmpty())
    }
}
