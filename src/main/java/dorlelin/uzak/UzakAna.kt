/*
 * The giving side of remote access: this computer opens its permanent 9-digit code with a one-time
 * password on the remote server, waits for requests, asks the user (UzakIzinPenceresi through
 * istek and karar), then sends screen frames and applies the viewer's mouse and keyboard with
 * java.awt.Robot while control is granted. Chat and clipboard go both ways. Compose state written
 * from the poll thread drives the strip (UzakSeridi) and the window (UzakPenceresi).
 */
package dorlelin.uzak

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dorlelin.Depolar
import dorlelin.Json
import dorlelin.ekran.YerelAyar
import dorlelin.hesap.FirmaDurumu
import java.awt.Rectangle
import java.awt.Robot
import java.awt.Toolkit
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import javax.imageio.ImageIO

/** Uzaktan bağlantı ayarları (bu bilgisayara özgü). */
object UzakAyar {
    /** Bu bilgisayar için bağlantı kodu açılabilir mi. */
    var izin: Boolean
        get() = YerelAyar.oku("uzak_izin") == "1"
        set(v) = YerelAyar.yaz("uzak_izin", if (v) "1" else "0")

    /** Bağlantı isteğinde köşe bildirimi ve ses. */
    var bildirim: Boolean
        get() = YerelAyar.oku("uzak_bildirim") != "0"
        set(v) = YerelAyar.yaz("uzak_bildirim", if (v) "1" else "0")
}

/** Bağlantı veren taraf: kod + şifre, istek, izin, ekran kareleri, uzaktan fare/klavye. */
object UzakAna {
    /** Bağlantı kodu açık mı. */
    var acik by mutableStateOf(false); private set
    var kod by mutableStateOf<String?>(null); private set
    var sifre by mutableStateOf(""); private set
    /** Son hata ya da durum metni. */
    var durum by mutableStateOf<String?>(null); private set
    /** Cevap bekleyen bağlantı isteği. */
    internal var istek by mutableStateOf<UzakIstek?>(null); private set
    /** Biri şu an ekranı izliyor mu. */
    var izleyen by mutableStateOf(false); private set
    var izleyenAd by mutableStateOf(""); private set
    var kontrolIzni by mutableStateOf(false); private set
    val sohbet = mutableStateListOf<UzakMesaj>()
    var okunmamis by mutableStateOf(0)

    @Volatile private var jeton: String? = null
    /** Her baslat/durdur bir artırır; eski nesildeki iş parçacıkları kendiliğinden durur. */
    @Volatile private var nesil = 0
    @Volatile private var pano: PanoKopru? = null
    private val robot: Robot by lazy { Robot() }

    /** Bu bilgisayarın hep aynı kalan 9 haneli kodu (ilk kullanımda üretilir). */
    private fun kaliciKod(): String = YerelAyar.oku("uzak_kod")
        ?: (100_000_000 + SecureRandom().nextInt(900_000_000)).toString().also { YerelAyar.yaz("uzak_kod", it) }

    fun baslat() {
        if (acik) return
        if (!UzakAyar.izin) { durum = "Uzaktan bağlantı vermek ayarlarda kapalı (Ayarlar › Görünüm)."; return }
        durum = null
        acik = true
        val n = ++nesil
        Thread({ dongu(n) }, "uzak-sahip").apply { isDaemon = true }.start()
    }

    fun durdur() {
        val j = jeton
        nesil++
        oturumuBitir()
        acik = false; kod = null; istek = null; jeton = null
        if (j != null) Thread { try { UzakHttp.istek("POST", "/uzak/kapa", null, j, saniye = 5) } catch (_: Throwable) {} }
            .apply { isDaemon = true }.start()
    }

    /** İsteğe cevap: kabul edilirse izleme başlar; [kontrol] fare/klavye, [panoIzni] pano paylaşımı. */
    fun karar(kabul: Boolean, kontrol: Boolean, panoIzni: Boolean) {
        val i = istek ?: return
        istek = null
        val j = jeton ?: return
        val n = nesil
        Thread {
            try {
                val c = UzakHttp.istek("POST", "/uzak/sahip/karar",
                    jsonGovde("kabul" to kabul, "kontrol" to kontrol, "pano" to panoIzni), j, saniye = 10)
                if (c.kod != 200) { if (kabul) durum = UzakHttp.hataMetni(c); return@Thread }
                if (!kabul || n != nesil) return@Thread
                sohbet.clear(); okunmamis = 0
                izleyenAd = i.ad; kontrolIzni = kontrol; izleyen = true
                Thread({ kareDongusu(n, j) }, "uzak-kare-gonder").apply { isDaemon = true }.start()
                if (panoIzni) pano = PanoKopru { metin -> mesajGonder(j, "pano", metin) }.also { it.baslat() }
            } catch (e: Exception) { durum = "Sunucuya ulaşılamadı." }
        }.apply { isDaemon = true }.start()
    }

    /** İzleyen kişiye metin sohbeti gönder. */
    fun sohbetGonder(metin: String) {
        val m = metin.trim().take(2000)
        val j = jeton
        if (m.isEmpty() || !izleyen || j == null) return
        sohbet.add(UzakMesaj(true, m))
        Thread { try { mesajGonder(j, "sohbet", m) } catch (_: Throwable) {} }.apply { isDaemon = true }.start()
    }

    private fun mesajGonder(j: String, tur: String, metin: String) {
        UzakHttp.istek("POST", "/uzak/sahip/mesaj", jsonGovde("tur" to tur, "metin" to metin), j, saniye = 10)
    }

    /** Kodu ve yeni bir tek kullanımlık şifreyi sunucuya bildirir. */
    private fun ac() {
        val k = kaliciKod()
        val s = rastgeleSifre()
        val ad = try { if (Depolar.vtHazir()) FirmaDurumu.firma.ad else "" } catch (_: Throwable) { "" }
        val c = UzakHttp.istek("POST", "/uzak/ac", jsonGovde("kod" to k, "sifre" to s, "ad" to ad), saniye = 15)
        if (c.kod != 200) throw IllegalStateException(UzakHttp.hataMetni(c))
        jeton = (Json.oku(c.metin) as? Map<*, *>)?.get("jeton") as? String
            ?: throw IllegalStateException("Sunucudan beklenmeyen cevap.")
        kod = k; sifre = s
    }

    private fun oturumuBitir() {
        pano?.durdur(); pano = null
        izleyen = false; kontrolIzni = false
    }

    /** İstekleri, fare/klavye olaylarını ve mesajları uzun yoklamayla okur. */
    private fun dongu(n: Int) {
        while (nesil == n) try {
            if (jeton == null) ac()
            val c = UzakHttp.istek("GET", "/uzak/sahip/gelen", null, jeton, saniye = 25)
            if (nesil != n) return
            if (c.kod == 401) { jeton = null; continue }
            if (c.kod != 200) throw IllegalStateException(UzakHttp.hataMetni(c))
            durum = null
            val m = Json.oku(c.metin) as? Map<*, *> ?: continue
            when (m["durum"]) {
                "bekliyor" -> if (istek == null && !izleyen) {
                    val i = m["istek"] as? Map<*, *> ?: emptyMap<String, Any?>()
                    val kalan = (i["kalan"] as? Number)?.toLong() ?: 60
                    val yeni = UzakIstek(i["ad"] as? String ?: "", i["dogrulandi"] == true, i["ip"] as? String ?: "",
                        System.currentTimeMillis() + kalan * 1000)
                    istek = yeni
                }
                "kabul" -> {
                    (m["olaylar"] as? List<*>)?.forEach { (it as? Map<*, *>)?.let(::olayUygula) }
                    (m["mesajlar"] as? List<*>)?.forEach { raw ->
                        val mm = raw as? Map<*, *> ?: return@forEach
                        val metin = mm["metin"] as? String ?: return@forEach
                        when (mm["tur"]) {
                            "sohbet" -> { sohbet.add(UzakMesaj(false, metin)); okunmamis++ }
                            "pano" -> pano?.uygula(metin)
                        }
                    }
                }
                // Oturum bitti ya da istek düştü: izlenmiş bir oturumun ardından şifre yenilenir.
                else -> {
                    istek = null
                    if (izleyen) { oturumuBitir(); ac() }
                }
            }
        } catch (e: Exception) {
            durum = e.message ?: "Sunucuya ulaşılamadı."
            try { Thread.sleep(3000) } catch (_: InterruptedException) { return }
        }
    }

    /** İzlenirken ekranı yaklaşık saniyede dört kare JPEG olarak gönderir. */
    private fun kareDongusu(n: Int, j: String) {
        val alan = Rectangle(Toolkit.getDefaultToolkit().screenSize)
        while (nesil == n && izleyen) try {
            val cikti = ByteArrayOutputStream()
            ImageIO.write(robot.createScreenCapture(alan), "jpg", cikti)
            val c = UzakHttp.istek("POST", "/uzak/sahip/kare", cikti.toByteArray(), j, saniye = 10)
            if (c.kod == 401 || c.kod == 410) return
            Thread.sleep(250)
        } catch (_: InterruptedException) { return } catch (_: Throwable) {
            try { Thread.sleep(1000) } catch (_: InterruptedException) { return }
        }
    }

    /** İzleyenin bir olayını uygular; x ve y karenin 0..1 oranlarıdır. */
    internal fun olayUygula(o: Map<*, *>) {
        if (!kontrolIzni) return
        val ekran = Toolkit.getDefaultToolkit().screenSize
        val x = (((o["x"] as? Number)?.toDouble() ?: 0.0).coerceIn(0.0, 1.0) * (ekran.width - 1)).toInt()
        val y = (((o["y"] as? Number)?.toDouble() ?: 0.0).coerceIn(0.0, 1.0) * (ekran.height - 1)).toInt()
        val asagi = (o["d"] as? Number)?.toInt() == 1
        runCatching {
            when (o["t"]) {
                "m" -> robot.mouseMove(x, y)
                "b" -> {
                    robot.mouseMove(x, y)
                    val maske = InputEvent.getMaskForButton(((o["b"] as? Number)?.toInt() ?: 1).coerceIn(1, 3))
                    if (asagi) robot.mousePress(maske) else robot.mouseRelease(maske)
                }
                "y" -> (o["s"] as? String)?.forEach { ch ->
                    val tus = KeyEvent.getExtendedKeyCodeForChar(ch.code)
                    if (tus == KeyEvent.VK_UNDEFINED) return@forEach
                    val buyuk = ch.isUpperCase()
                    if (buyuk) robot.keyPress(KeyEvent.VK_SHIFT)
                    robot.keyPress(tus); robot.keyRelease(tus)
                    if (buyuk) robot.keyRelease(KeyEvent.VK_SHIFT)
                }
                "k" -> (o["k"] as? Number)?.toInt()?.let { if (asagi) robot.keyPress(it) else robot.keyRelease(it) }
            }
        }
    }
}
