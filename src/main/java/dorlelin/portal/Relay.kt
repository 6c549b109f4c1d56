/*
 * Keeps one WebSocket connection to the marketplace server alive on a daemon thread, reconnecting
 * with backoff, and feeds incoming messages into PortalDepo. baslat starts the loop, and baglan
 * opens the socket and resends the subscriptions. The listener passes each complete text message
 * to isle, which stores events, settles pending publish futures on OK and records notices. yayinla
 * registers a future in bekleyenler under the event id before sending, so isle can complete it.
 * bagli, hata and sonCanli are shared by the loop, the listener and callers.
 */
package dorlelin.portal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dorlelin.Depolar
import java.net.ProxySelector
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Pazar yeri bağlantısı — gelen olaylar depoya akar. */
object Relay {

    /**
     * Compose state, so UI that reads bagli or hata recomposes when the loop or the listener
     * changes them.
     */
    var bagli by mutableStateOf(false)
        private set
    var hata by mutableStateOf<String?>(null)
        private set

    @Volatile private var ws: WebSocket? = null
    @Volatile private var calissin = false
    /**
     * Pending publish futures keyed by event id. An entry lives from yayinla's send until isle
     * completes it on OK, or until yayinla removes it after a send failure or a timeout.
     */
    private val bekleyenler = ConcurrentHashMap<String, CompletableFuture<Pair<Boolean, String>>>()

    private val http: HttpClient by lazy {
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(20))
            .proxy(ProxySelector.getDefault())
            .build()
    }

    private var dongu: Thread? = null

    /**
     * Each baslat increments this, and a loop keeps its own copy in benim and quits once they
     * differ. A loop left over from a quick durdur/baslat pair therefore exits instead of running
     * beside the new one.
     */
    @Volatile private var nesil = 0   // durdur/başlat yarışını önlemek için kuşak numarası
    /**
     * Time of the last sign of life from the server: open, ping, pong or text. The health loop
     * aborts the socket when this is more than 75 s old.
     */
    @Volatile internal var sonCanli = 0L
    /**
     * Set by yenidenBaglan so that the next wait after the connection drops is 500 ms instead of
     * the current backoff.
     */
    @Volatile private var hemen = false

    @Synchronized
    fun baslat() {
        // A second call while the loop is already running does nothing.
        if (calissin) return
        calissin = true
        nesil++
        val benim = nesil
        dongu = thread(isDaemon = true, name = "relay") {
            // Backoff starts at 3 s and is reset to that value after every successful connect.
            var bekle = 3000L
            while (calissin && nesil == benim) {
                try {
                    baglan()
                    bekle = 3000L
                    // Bağlantı sağlık denetimi: kapanma, uzun uyku, ping ve sessizlik süresi
                    var onceki = System.currentTimeMillis()
                    var sonPing = onceki
                    // Polls every 2 s while connected. Leaving this loop falls through to the
                    // reconnect wait below.
                    while (calissin && bagli && ws != null) {
                        val s = ws ?: break
                        if (s.isInputClosed || s.isOutputClosed) break
                        Thread.sleep(2000)
                        val simdi = System.currentTimeMillis()
                        // 2 sn'lik uyku 30 sn'den uzun sürdüyse cihaz uykudaydı; bağlantıyı kesip yeniden kur
                        if (simdi - onceki > 30_000) {
                            try { ws?.abort() } catch (_: Exception) {}
                            break
                        }
                        onceki = simdi
                        // Pings every 30 s so that the pong refreshes sonCanli and a quiet but
                        // live server does not trip the 75 s silence limit.
                        if (simdi - sonPing >= 30_000) { sonPing = simdi; try { ws?.sendPing(java.nio.ByteBuffer.allocate(0)) } catch (_: Exception) {} }
                        // 75 s with no frame at all, which is more than two missed ping intervals,
                        // counts as a dead link.
                        if (simdi - sonCanli > 75_000) {
                            hata = "Bağlantı koptu, yeniden bağlanılıyor"
                            try { ws?.abort() } catch (_: Exception) {}
                            break
                        }
                    }
                } catch (_: InterruptedException) {
                    return@thread   // durdur() iş parçacığını kesti
                } catch (t: Exception) {
                    // Covers connect timeouts and handshake failures from baglan; the outer loop
                    // still waits and retries.
                    hata = "Pazar yeri sunucusuna bağlanılamadı"
                }
                bagli = false
                if (!calissin) break
                if (hemen) { hemen = false; bekle = 500L }
                try {
                    Thread.sleep(bekle)
                } catch (_: InterruptedException) {
                    return@thread
                }
                // Doubles after each wait, so the waits run 3, 6, 12 and 24 s, then 30 s
                // repeatedly. After a yenidenBaglan the waits run 0.5 s, then 1 s.
                bekle = (bekle * 2).coerceAtMost(30_000)
            }
        }
    }

    @Synchronized
    fun durdur() {
        // Clears calissin first so that the loop's checks stop it, then asks the server to close
        // and interrupts any sleep.
        if (!calissin) return
        calissin = false
        try { ws?.sendClose(WebSocket.NORMAL_CLOSURE, "") } catch (_: Exception) {}
        dongu?.interrupt()
    }

    /** Bekleme süresini beklemeden hemen yeniden bağlanır. */
    fun yenidenBaglan() {
        // The abort ends the socket, and the health loop sees the closed input or bagli as false
        // and breaks. The loop then waits the short 500 ms.
        hemen = true
        try { ws?.abort() } catch (_: Exception) {}
        bagli = false
    }

    private fun baglan() {
        val dinleyici = object : WebSocket.Listener {
            // Text can arrive in fragments. The fragments are joined here until last is true, then
            // cleared for the next message.
            private val parca = StringBuilder()
            // request(1) asks for exactly one more message, so every callback must call it or
            // delivery stops.
            override fun onOpen(w: WebSocket) { sonCanli = System.currentTimeMillis(); w.request(1) }
            override fun onPong(w: WebSocket, message: ByteBuffer): java.util.concurrent.CompletionStage<*>? { sonCanli = System.currentTimeMillis(); w.request(1); return null }
            override fun onPing(w: WebSocket, message: ByteBuffer): java.util.concurrent.CompletionStage<*>? { sonCanli = System.currentTimeMillis(); w.request(1); return null }
            override fun onText(w: WebSocket, data: CharSequence, last: Boolean): java.util.concurrent.CompletionStage<*>? {
                sonCanli = System.currentTimeMillis()
                parca.append(data)
                if (last) {
                    val m = parca.toString(); parca.setLength(0)
                    // A malformed message is dropped so that it cannot stop the listener.
                    try { isle(m) } catch (_: Exception) {}
                }
                w.request(1)
                return null
            }
            override fun onClose(w: WebSocket, kod: Int, neden: String): java.util.concurrent.CompletionStage<*>? {
                bagli = false; return null
            }
            override fun onError(w: WebSocket, e: Throwable) { bagli = false }
        }
        val w = http.newWebSocketBuilder()
            .connectTimeout(Duration.ofSeconds(20))
            .header("User-Agent", "DorleLinPortal/2.2.2")
            .buildAsync(URI.create(Depolar.vt.ayar("portal_relay") ?: "wss://relay.pazar.example"), dinleyici)
            .get(30, TimeUnit.SECONDS)
        // ws and the flags are set only after the handshake finishes within 30 s. A timeout throws
        // into the loop's catch.
        ws = w
        sonCanli = System.currentTimeMillis()
        bagli = true
        hata = null
        // abonelikleri yeni bağlantıya gönder
        abonelikler().forEach { gonderMetin(it) }
    }

    /** İlan, genel akış ve gelen/giden mesaj abonelikleri. */
    private fun abonelikler(): List<String> {
        // The user's own identity filters received direct messages by tag and sent ones by author.
        val ben = Kimlik.acik
        return listOf(
            """["REQ","ilan",{"kinds":[30402],"#t":["$ETIKET_DORLELIN"],"limit":2000}]""",
            """["REQ","genel",{"kinds":[1],"#t":["$ETIKET_GENEL"],"limit":300""" + abonelikSince(1) + "}]",
            """["REQ","dm1",{"kinds":[4],"#p":["$ben"],"limit":2000""" + abonelikSince(4) + "}]",
            """["REQ","dm2",{"kinds":[4],"authors":["$ben"],"limit":2000""" + abonelikSince(4) + "}]",
        )
    }

    private fun gonderMetin(s: String) {
        val w = ws ?: return
        // Blocks up to 15 s for the send. A failure or timeout throws to the caller.
        w.sendText(s, true)?.get(15, TimeUnit.SECONDS)
    }

    internal fun isle(m: String) {
        val l = MiniJson.coz(m).liste()
        when (l.getOrNull(0).metinMi()) {
            "EVENT" -> {
                // Element 2 carries the event. The subscription name in element 1 is not checked.
                val olay = Olay.coz(l.getOrNull(2)) ?: return
                PortalDepo.kaydet(olay)
            }
            "OK" -> {
                val id = l.getOrNull(1).metinMi() ?: return
                // Completes the matching yayinla wait with the accepted flag, which counts only
                // when it is Boolean true, and the server text. An OK for an unknown id is
                // ignored.
                bekleyenler.remove(id)?.complete(
                    (l.getOrNull(2) == true) to (l.getOrNull(3).metinMi() ?: "")
                )
            }
            "NOTICE" -> hata = l.getOrNull(1).metinMi()
        }
    }

    /** Olayı yayınlar; sunucu kabul etmezse (duplicate hariç) PortalHatasi atar. */
    fun yayinla(o: Olay) {
        if (!bagli) throw PortalHatasi("Pazar yeri sunucusuna bağlı değil. İnternet bağlantısını kontrol edin.")
        val f = CompletableFuture<Pair<Boolean, String>>()
        // The future is registered before sending so that an OK arriving quickly still finds it.
        bekleyenler[o.id] = f
        try {
            gonderMetin("""["EVENT",${o.json()}]""")
        } catch (e: Exception) {
            bekleyenler.remove(o.id)
            throw PortalHatasi("Gönderilemedi, bağlantı koptu.")
        }
        val (tamam, mesaj) = try {
            f.get(15, TimeUnit.SECONDS)
        } catch (e: Exception) {
            bekleyenler.remove(o.id)
            throw PortalHatasi("Sunucu cevap vermedi, tekrar deneyin.")
        }
        // A "duplicate" rejection means the server already holds the event, so it counts as
        // success and the event is stored.
        if (!tamam && !mesaj.startsWith("duplicate")) {
            val kisa = if (mesaj.contains("admitted") || mesaj.contains("blocked")
                || mesaj.contains("whitelist") || mesaj.contains("restricted")
            ) "Üyeliğiniz pazar yerine henüz işlenmedi. Birkaç dakika sonra tekrar deneyin."
            else "Sunucu kabul etmedi: $mesaj"
            throw PortalHatasi(kisa)
        }
        // kullanıcının gönderdiği kendi olayını hemen depoya yansıt (eko beklenmeden)
        PortalDepo.kaydet(o)
    }

    // Depodaki son kaydın zamanından iki gün öncesini "since" olarak ekler; kayıt yoksa boş
    private fun abonelikSince(tur: Int): String {
        // If the store has nothing of that kind, no since is added and only the limit bounds the
        // request.
        val son = PortalDepo.sonZaman(tur) ?: return ""
        // Two days in seconds. For example, a last time of 1,000,000 gives a since of 827,200, so
        // the overlap refetches recently missed events.
        val since = son - 172_800L
        return ",\"since\":$since"
    }
}
