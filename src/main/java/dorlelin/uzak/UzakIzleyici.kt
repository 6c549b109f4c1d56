/*
 * Connects to a remote support session with a code and password, then follows it from waiting to
 * accepted to ended, showing the owner's screen and forwarding input events when allowed. The
 * companion's baglan returns an instance, and baslat starts the poll thread. That thread reads the
 * status and any incoming chat or clipboard messages. On the first accepted status it starts the
 * frame and event threads and, if clipboard sharing is allowed, a PanoKopru. All threads share the
 * jeton and stop on the volatile dur flag, which kapat and bitir set. Compose state written from
 * these threads drives the screen.
 */
package dorlelin.uzak

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import dorlelin.Depolar
import dorlelin.Json
import dorlelin.hesap.FirmaDurumu
import dorlelin.yedek.YedekSunucu

import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentLinkedQueue

import javax.imageio.ImageIO

/**
 * Karşı (Uzak Destek) tarafı — sunucuya BAĞLANAN, "bekliyor"dan "kabul"e geçince sahibin ekranını
 * canlı gösteren ve kontrol verildiyse fare/klavye olaylarını sahibe ileten istemci.
 *
 * Akış: 1) [baglan] ile kod+şifreyle bağlanır; durum `bekliyor` olur. 2) Sahip kabul ederse durum
 * `kabul` olur; o anda kare, olay ve (izin varsa) pano işleri başlar. 3) Sunucudan gelen ekran karesi
 * [kare] olarak tutulur; fare/klavye olayları araç kontrolü verildiyse sahibe iletilir. Yetki
 * verilmezse yalnız izleme olur.
 *
 * Tüm ağ işi ayrı iş parçacıklarındadır (UI donmaz); durum Compose state'te tutulur ki ekran kendi
 * güncellensin. HTTP [UzakHttp] üzerinden gider.
 */
class UzakIzleyici internal constructor(
    private val jeton: String,
    val kod: String,
    val ad: String,
    sureSn: Int,
) {
    /** Sahibin ekranının son karesi (Compose tarafında ImageBitmap olarak). */
    var kare by mutableStateOf<ImageBitmap?>(null); private set
    /**
     * Moves from bekliyor to kabul, or to red or bitti, only through gelenDongusu and bitir; kapat
     * stops the threads but leaves this value as it is.
     */
    var asama by mutableStateOf("bekliyor"); private set        // bekliyor | kabul | red | bitti
    var mesaj by mutableStateOf<String?>(null); private set
    /**
     * Read only once, on the first transition to kabul; later izinler values in poll replies are
     * ignored.
     */
    var kontrol by mutableStateOf(false); private set           // sahip uzaktan kontrole izin verdi mi
    /** Sahip pano paylaşımına izin verdi mi. */
    var panoVar by mutableStateOf(false); private set
    /** Bekleyen talebin bitiş zamanı (epoch ms). */
    var beklemeBitis by mutableStateOf(System.currentTimeMillis() + sureSn * 1000L); private set
    /** Sahiple canlı metin sohbeti. */
    val sohbet = mutableStateListOf<UzakMesaj>()
    /**
     * Publicly writable; the poll thread adds one for each incoming sohbet message.
     */
    var okunmamis by mutableStateOf(0)   // gelen her sohbet mesajıyla artar

    /**
     * Stays false after kapat, because kapat does not change asama.
     */
    val bitti: Boolean get() = asama == "red" || asama == "bitti"

    /**
     * Concurrent because gonder runs on the caller's thread while olayDongusu drains the queue on
     * its own thread.
     */
    private val olaylar = ConcurrentLinkedQueue<Map<String, Any?>>()
    @Volatile private var dur = false
    /**
     * Holds only the newest pending move event; it is flushed before any other event so order is
     * kept.
     */
    @Volatile private var sonHareket: Map<String, Any?>? = null
    /** Paylaşımlı panoyu eşitleyen köprü (kabul sonrası + panoVar iken başlar). */
    @Volatile private var pano: PanoKopru? = null

    /** Durumu ve gelen mesajları uzun yoklamayla okuyan `uzak-gelen` iş parçacığını başlatır;
     *  kabulden sonra kare, olay ve pano işleri oradan başlatılır. */
    fun baslat() {
        // Each call starts another poll loop, so it is meant to be called once per instance.
        Thread({ gelenDongusu() }, "uzak-gelen").apply { isDaemon = true }.start()
    }

    /** Bir fare/klavye olayını sahibe iletmek için kuyruğa koy (yalnız kontrol verildiyse ve kabulde). */
    fun gonder(o: Map<String, Any?>) {
        // Coalescing example: the calls move1, move2, click put move2 then click in the queue, and
        // move1 is lost.
        if (!kontrol || asama != "kabul") return
        // "m" = hareket; gereksiz yere kuyruğu şişirmesin diye hareket olaylarını birleştir
        // (yalnız son hareketi tut). Tuş/tıklama gibi diğer olaylar hepsi kalır.
        if (o["t"] == "m") { sonHareket = o } else { sonHareket?.let { olaylar.add(it); sonHareket = null }; olaylar.add(o) }
    }

    /** Sahibe metin sohbeti gönder. */
    fun sohbetGonder(metin: String) {
        // Text is trimmed and capped at 2000 characters. Blank text, or any state other than
        // kabul, sends nothing.
        val m = metin.trim().take(2000)
        if (m.isEmpty() || asama != "kabul") return
        sohbet.add(UzakMesaj(true, m))
        // The message is added to the local list before the POST. A failed send is swallowed, so
        // the message stays listed either way.
        Thread { try { UzakHttp.istek("POST", "/uzak/mesaj", jsonGovde("tur" to "sohbet", "metin" to m), jeton, null, null, 10) } catch (_: Throwable) {} }
            .apply { isDaemon = true }.start()
    }

    /** Oturumu bitir ve sunucuya kapanışı bildir. */
    fun kapat() {
        // The dur check makes repeated calls do nothing. Loops notice dur at their next check, so
        // a long poll may still run up to its 25 s timeout.
        if (dur) return
        dur = true
        pano?.durdur()
        Thread { try { UzakHttp.istek("POST", "/uzak/kapat", null, jeton, null, null, 5) } catch (_: Throwable) {} }
            .apply { isDaemon = true }.start()
    }

    /**
     * Setting dur here ends every loop, including the one that calls bitir.
     */
    private fun bitir(a: String, m: String) { asama = a; mesaj = m; dur = true; pano?.durdur() }

    /** Tek uzun-yoklama döngüsü: durum ve gelen mesajlar (sohbet, pano) buradan okunur. */
    private fun gelenDongusu() {
        // Counts consecutive failures and is reset by every 200 reply.
        var hata = 0
        while (!dur) try {
            val c = UzakHttp.istek("GET", "/uzak/gelen", null, jeton, null, null, 25)   // 25 sn zaman aşımıyla uzun yoklama
            // A 401 means the jeton is no longer accepted, and it is treated as the other side
            // closing.
            if (c.kod == 401) { bitir("bitti", "Karşı taraf bağlantıyı kapattı."); return }
            if (c.kod != 200) throw IllegalStateException(UzakHttp.hataMetni(c))
            hata = 0
            // A reply that is not a JSON object is skipped, and the failure count has already been
            // reset.
            val m = Json.oku(c.metin) as? Map<*, *> ?: continue
            when (m["durum"]) {
                "red" -> { bitir("red", "Karşı taraf bağlantıyı kabul etmedi."); return }
                "bitti" -> { bitir("bitti", "Karşı taraf bağlantıyı kapattı."); return }
                "bekliyor" -> { (m["kalan"] as? Number)?.let { beklemeBitis = System.currentTimeMillis() + it.toLong() * 1000 } }
                "kabul" -> if (asama != "kabul") {
                    // Missing izinler leaves both kontrol and panoVar false, so the session is
                    // view-only.
                    val iz = m["izinler"] as? Map<*, *>
                    kontrol = iz?.get("kontrol") == true
                    panoVar = iz?.get("pano") == true
                    asama = "kabul"
                    // The asama check above ensures the frame and event threads start only once.
                    Thread({ kareDongusu() }, "uzak-kare").apply { isDaemon = true }.start()
                    Thread({ olayDongusu() }, "uzak-olay").apply { isDaemon = true }.start()
                    if (panoVar) {
                        // The bridge's callback sends local clipboard text to the owner as a
                        // "pano" message.
                        val ko = PanoKopru { metin -> UzakHttp.istek("POST", "/uzak/mesaj", jsonGovde("tur" to "pano", "metin" to metin), jeton, null, null, 10) }
                        ko.baslat()
                        pano = ko
                    }
                }
            }
            (m["mesajlar"] as? List<*>)?.forEach { raw ->
                val mm = raw as? Map<*, *> ?: return@forEach
                // Entries without a string metin are skipped. Pano messages arriving while pano is
                // null are dropped.
                val metin = mm["metin"] as? String ?: return@forEach
                when (mm["tur"]) {
                    "sohbet" -> { sohbet.add(UzakMesaj(false, metin)); okunmamis++ }
                    "pano" -> pano?.uygula(metin)   // sahibin pano metnini yerel panoya yaz
                }
            }
        } catch (_: Throwable) {
            // The ninth consecutive failure ends the session; each failure waits 1 s before
            // retrying.
            if (++hata > 8) { bitir("bitti", "Bağlantı koptu."); return }
            try { Thread.sleep(1000) } catch (_: InterruptedException) { return }
        }
    }

    /** Sahibin ekran karelerini uzun yoklamayla çeker; [kare]'yi günceller. */
    private fun kareDongusu() {
        // son is the id of the last frame received, sent to the server so it can return only a
        // newer frame; 204 means none arrived in time.
        var son = 0L; var hata = 0
        while (!dur) try {
            val c = UzakHttp.istek("GET", "/uzak/kare?son=$son", null, jeton, null, null, 25)
            when (c.kod) {
                200 -> {
                    hata = 0
                    // If the X-Kare header is missing or not numeric, the previous id is kept.
                    son = (c.baslik("X-Kare"))?.toLongOrNull() ?: son
                    // ImageIO.read returns null for bytes it cannot decode, and kare then stays
                    // unchanged.
                    ImageIO.read(ByteArrayInputStream(c.govde))?.let { kare = it.toComposeImageBitmap() }
                }
                204 -> hata = 0
                // Ends only this loop without changing asama; the poll loop reports the end
                // itself.
                401, 410 -> return
                else -> throw IllegalStateException(UzakHttp.hataMetni(c))
            }
        } catch (_: Throwable) { if (++hata > 8) return; try { Thread.sleep(1000) } catch (_: InterruptedException) { return } }
    }

    /** Kuyruktaki olayları 45 ms'de bir, en çok 40'lık paketler halinde sahibe gönderir. */
    private fun olayDongusu() {
        while (!dur) try {
            // A 45 ms cycle gives about 22 batches a second, or at most about 880 events a second
            // at 40 per batch.
            Thread.sleep(45)
            // Flushes a pending move even when no other event follows it.
            sonHareket?.let { olaylar.add(it); sonHareket = null }
            if (olaylar.isEmpty()) continue
            val paket = ArrayList<Map<String, Any?>>()
            // Takes up to 40 events, and any remainder waits for the next cycle.
            while (paket.size < 40) olaylar.poll()?.let(paket::add) ?: break
            // If this call throws, the events already polled into paket are not put back in the
            // queue.
            UzakHttp.istek("POST", "/uzak/olay", jsonGovde("olaylar" to paket), jeton, null, null, 10)
        } catch (_: InterruptedException) { return } catch (_: Throwable) {}
    }

    companion object {
        /**
         * Kod ve şifreyle sunucuya bağlanır; sunucu 200 ile `{jeton, ad, sure}` döner. Başarılıysa
         * [UzakIzleyici] döndürür (yoklama için [baslat] ayrıca çağrılmalıdır). Başarısızsa anlaşılır
         * hata fırlatır.
         */
        fun baglan(kod: String, sifre: String): UzakIzleyici {
            // The company name is sent only when the database is ready, and any failure sends an
            // empty name.
            val adim = try { if (Depolar.vtHazir()) FirmaDurumu.firma.ad else "" } catch (_: Throwable) { "" }
            val cevap = try {
                // Only this call uses YedekSunucu's key; all later requests use the returned
                // jeton.
                UzakHttp.istek("POST", "/uzak/baglan", jsonGovde("kod" to kod, "sifre" to sifre, "ad" to adim), bearer = YedekSunucu.anahtar())
            } catch (e: Exception) {
                // Any exception here becomes a generic connectivity message, and the original
                // cause is not kept.
                throw IllegalStateException("Sunucuya ulaşılamadı. İnternet bağlantısını kontrol edin.")
            }
            if (cevap.kod != 200) throw IllegalStateException(UzakHttp.hataMetni(cevap))
            val m = Json.oku(cevap.metin) as? Map<*, *> ?: throw IllegalStateException("Sunucudan beklenmeyen cevap.")
            val jeton = m["jeton"] as? String ?: throw IllegalStateException("Sunucudan beklenmeyen cevap.")
            val ad = m["ad"] as? String ?: ""
            // If sure is missing, the wait defaults to 60 s, which sets the initial beklemeBitis.
            val sure = (m["sure"] as? Number)?.toInt() ?: 60
            return UzakIzleyici(jeton, kod, ad, sure)
        }
    }
}
