/*
 * Checks a remote version manifest and publishes any newer release through Compose state that the
 * UI can observe. baslat runs kontrolEt on a low-priority daemon thread, which fills yeni.
 * guncelle then downloads that release on its own thread, updating durum and ilerleme, and
 * verifies its SHA-256. Only a packaged .exe run is backed up, handed to cmd for installation and
 * closed.
 */
package dorlelin.guncelleme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dorlelin.Depolar
import dorlelin.Json
import dorlelin.programiKapat
import dorlelin.yedek.Yedek
import dorlelin.yedek.YedekSunucu
import java.io.File
import java.io.FileOutputStream
import java.net.ProxySelector
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration

/** Güncelleme motoru: arka planda sürümü sorar, varsa bildirir, kullanıcı isterse
 *  indirip doğrular, önce yedek alır, kurar ve uygulamayı yeni sürümle yeniden açar. */
object Guncelleme {
    var yeni: SurumBilgisi? by mutableStateOf(null); private set
    var durum: String? by mutableStateOf(null); private set
    /**
     * -1 means no measurable progress; during a download it holds a fraction from 0 to 1.
     */
    var ilerleme: Float by mutableStateOf(-1f); private set
    var kapatildi: Boolean by mutableStateOf(false)

    /**
     * basladi keeps baslat to one checker thread; calisiyor blocks a second guncelle while one is
     * running.
     */
    @Volatile private var basladi = false
    @Volatile private var calisiyor = false

    private val http: HttpClient by lazy {
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(20)).proxy(ProxySelector.getDefault())
            .followRedirects(HttpClient.Redirect.NORMAL).build()
    }

    /** Güncelleme sunucusu: "guncelleme_sunucu" ayarı, yoksa verilen adres. */
    val adres: String get() =
        ((if (Depolar.vtHazir()) Depolar.vt.ayar("guncelleme_sunucu") else null) ?: "https://dorlelin.example").trimEnd('/')

    // Arka planda, 15 sn gecikmeyle ve düşük öncelikle başlar; 6 saatte bir kontrol eder.
    fun baslat() {
        if (basladi) return; basladi = true
        Thread ({
            try { Thread.sleep(15_000) } catch (e: InterruptedException) { return@Thread }
            // A failed check is swallowed so the loop continues; an interrupt during either sleep
            // ends the thread.
            while (true) {
                try { kontrolEt() } catch (e: Exception) { }
                try { Thread.sleep(6 * 60 * 60_000L) } catch (e: InterruptedException) { break }
            }
        }, "guncelleme").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
    }

    fun kontrolEt() {
        // Önce sunucuya merhaba bildir.
        runCatching { YedekSunucu.merhaba() }
        // t is whole minutes since the epoch, so the URL changes each minute: 180000 ms gives t=3.
        val req = HttpRequest.newBuilder(URI.create("$adres/indir/surum.json?t=${System.currentTimeMillis() / 60000}"))
            .timeout(Duration.ofSeconds(20)).header("User-Agent", "DorleLinPortal/2.2.2").GET().build()
        val resp = http.send(req, HttpResponse.BodyHandlers.ofString())
        if (resp.statusCode() != 200) return
        val j = Json.oku(resp.body()) as? Map<*, *> ?: return
        val surum = j["surum"] as? String ?: return
        if (!surum.matches(Regex("""^\d{1,3}(\.\d{1,4}){1,3}$"""))) return
        val dosya = j["dosya"] as? String ?: return
        // The path is appended directly to the host when downloading, so it must stay under
        // /indir/ and contain no parent steps.
        if (!dosya.startsWith("/indir/") || dosya.contains("..")) return
        val sha = (j["sha256"] as? String ?: return).lowercase()
            .takeIf { it.matches(Regex("""^[0-9a-f]{64}$""")) } ?: return
        val boyut = (j["boyut"] as? Number)?.toLong() ?: 0L
        val notlar = j["notlar"] as? String ?: ""
        val b = SurumBilgisi(surum, dosya, boyut, sha, notlar)
        // yeni is set only when surumKarsilastir ranks the offer above the built-in 2.2.2.
        if (surumKarsilastir(b.surum, "2.2.2") > 0) yeni = b
    }

    /** Kullanıcı onayıyla: indir → SHA-256 doğrula → yedekle → kur → yeniden başlat. */
    fun guncelle() {
        val b = yeni ?: return
        if (calisiyor) return; calisiyor = true
        Thread {
            try {
                val program = programYolu()   // null => exe olarak çalışmıyor (önizleme)
                durum = "İndiriliyor…"; ilerleme = 0f
                val hedef = File(System.getProperty("java.io.tmpdir"), "DorleLinPortal2-${b.surum}.exe")
                val req = HttpRequest.newBuilder(URI.create("$adres${b.dosya}"))
                    .timeout(Duration.ofMinutes(20)).header("User-Agent", "DorleLinPortal/2.2.2").GET().build()
                val resp = http.send(req, HttpResponse.BodyHandlers.ofInputStream())
                if (resp.statusCode() != 200) error("Sunucu hatası (${resp.statusCode()})")
                val md = MessageDigest.getInstance("SHA-256"); var toplam = 0L
                resp.body().use { bEd -> FileOutputStream(hedef).use { d ->
                    val tmp = ByteArray(65536)
                    while (true) {
                        val n = bEd.read(tmp); if (n < 0) break
                        // Each chunk is written and hashed in one pass; with boyut 1000 and 250
                        // bytes read, ilerleme is 0.25.
                        d.write(tmp, 0, n); md.update(tmp, 0, n); toplam += n
                        if (b.boyut > 0) ilerleme = (toplam.toFloat() / b.boyut).coerceIn(0f, 1f)
                    }
                } }
                val ozet = md.digest().joinToString("") { "%02x".format(it) }
                // A mismatch deletes the file and raises, so the catch below reports the message
                // and nothing is installed.
                if (ozet != b.sha256) {
                    hedef.delete()
                    error("İndirilen dosya bozuk geldi, tekrar deneyin.")
                }
                if (program != null) {
                    // Güncellemeden önce yedeği al.
                    durum = "Yedek alınıyor…"
                    runCatching { Yedek.simdiYedekle(false) }
                    durum = "Kuruluyor… Program kapanıp yeniden açılacak."
                    // cmd waits five seconds, runs the installer until it finishes, then starts
                    // the program again.
                    val komut = "timeout /t 5 /nobreak >nul & start \"\" /wait \"${hedef.absolutePath}\" & start \"\" \"$program\""
                    ProcessBuilder("cmd", "/c", komut).start()
                    // The app closes right after launching cmd, so it exits during that
                    // five-second wait.
                    Thread.sleep(800); programiKapat()
                } else {
                    durum = "Önizlemede kurulum yapılmaz (dosya indi ve doğrulandı)."
                    ilerleme = -1f
                }
            } catch (x: Exception) {
                durum = "Güncellenemedi: ${x.message ?: x.javaClass.simpleName}"; ilerleme = -1f
            } finally { calisiyor = false }
        }.apply { isDaemon = true }.start()
    }

    /**
     * Returns the command only for a packaged .exe; java.exe, javaw.exe or a lookup error give
     * null.
     */
    private fun programYolu(): String? = try {
        val c = ProcessHandle.current().info().command().orElse(null)
        if (c != null && c.lowercase().endsWith(".exe") &&
            !c.lowercase().endsWith("java.exe") && !c.lowercase().endsWith("javaw.exe")) c else null
    } catch (e: Exception) {
        null
    }
}
