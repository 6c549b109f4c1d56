/*
 * Uploads, lists and downloads backups on a remote server over HTTP, keeping all connection state
 * in settings read and written through Depolar.vt. gonderHazirla is the main upload path. It
 * registers through kendiligindenKaydol when no token is stored, then sends any pending portal
 * access derivative through erisimBildir, and finally calls gonder. The shared settings are the
 * token, the access derivative, its pending flag and the last error and time values. Each change
 * to them bumps YedekDurumu.surum. Transport and HTTP failures all surface as YedekHatasi carrying
 * a user-readable message.
 */
package dorlelin.yedek

import dorlelin.Depolar
import dorlelin.Json
import dorlelin.simdiIso
import dorlelin.veri.Klasor
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ProxySelector
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Yedek sunucusuyla konuşan istemci: kayıt, portal erişimi, yedek gönderme, listeleme ve indirme. Gönderilen yedeğin bütünlüğü için SHA-256 özeti başlıkta yollanır. */
object YedekSunucu {
    /**
     * Used by adres whenever the database is not ready or has no yedek_sunucu setting.
     */
    const val VARSAYILAN = "https://yedek.ornek.example"

    /**
     * One client is created on first use and shared by every request. The 20 s limit covers
     * connecting only, and each request sets its own total timeout. Redirects are not followed, so
     * a 302 falls into the non-200 checks and becomes "Sunucu hatası (302)".
     */
    private val http: HttpClient by lazy {
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(20))
            .proxy(ProxySelector.getDefault())
            .followRedirects(HttpClient.Redirect.NEVER)
            .build()
    }

    /**
     * This is evaluated on every read, so the getters below return defaults instead of touching
     * Depolar.vt while the database is not ready.
     */
    private val vtVar get() = Depolar.vtHazir()

    /**
     * The setting is read again on each request, so a changed server address applies to the next
     * call.
     */
    val adres: String get() = (if (vtVar) Depolar.vt.ayar("yedek_sunucu") else null) ?: VARSAYILAN

    /** Sunucuya bağlıyken token; yoksa null. */
    fun anahtar(): String? = if (vtVar) Depolar.vt.ayar("yedek_anahtar") else null
    /**
     * Being connected only means a token is stored locally; the server is not contacted.
     */
    fun bagli(): Boolean = anahtar() != null

    /** Kayıtta sunucunun verdiği dükkan adı; yoksa boş. */
    fun dukkanAdi(): String = if (vtVar) Depolar.vt.ayar("yedek_dukkan_ad").orEmpty() else ""

    /** Varsayılan açık; "yedek_sunucu_kapali" = "1" ise kapalı. */
    fun acik(): Boolean = !vtVar || Depolar.vt.ayar("yedek_sunucu_kapali") != "1"

    /** Portal erişim türevi istemcide kayıtlı mı. */
    fun erisimVar(): Boolean = vtVar && Depolar.vt.ayar("yedek_erisim") != null

    /** Portal erişim türevi: tel hanelerinin son 10'u + "|" + küçük harf kadı + "|" + şifre, PBKDF2-HMAC-SHA256 (200000 tur, 256 bit), onaltılık. */
    fun erisimTuret(tel: String, kadi: String, sifre: String): String {
        // Example: "(0532) 123 45 67" keeps digits "05321234567", and the last 10 are
        // "5321234567". Numbers written with or without the leading 0 therefore derive the same
        // value.
        val t = tel.filter { it.isDigit() }.takeLast(10)
        // " Ali " and "ali" give the same input, while the password is used exactly as typed.
        val s = kadi.trim().lowercase()
        val girdi = "$t|$s|$sifre"
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val k = f.generateSecret(
            PBEKeySpec(girdi.toCharArray(), "REPLACE_WITH_SALT".toByteArray(), 200000, 256)
        ).encoded
        // Each of the 32 key bytes becomes two lowercase hex digits, giving 64 characters.
        return k.joinToString("") { "%02x".format(it) }
    }

    /** En az 10 haneli telde türevi kaydeder; değiştiyse gönderilmek üzere işaretler, bağlıysa arka planda sunucuya bildirir. */
    fun erisimKaydet(tel: String, kadi: String, sifre: String) {
        // Fewer than 10 digits stores nothing and reports nothing to the caller.
        if (tel.filter { it.isDigit() }.length < 10) return
        val t = erisimTuret(tel, kadi, sifre)
        // An unchanged derivative sets no flag, bumps no version and makes no request.
        if (Depolar.vt.ayar("yedek_erisim") == t) return
        Depolar.vt.ayarYaz("yedek_erisim", t)
        // The flag stays set until erisimBildir or kendiligindenKaydol clears it. If the
        // background send fails, gonderHazirla retries it before the next upload.
        Depolar.vt.ayarYaz("yedek_erisim_gonder", "1")
        YedekDurumu.surum++
        // Bekleyen bildirimi arka planda gönder; hata yutulur.
        if (bagli()) Thread { try { erisimBildir() } catch (_: Exception) {} }.apply { isDaemon = true }.start()
    }

    /** Gerekirse kendiliğinden kaydolur, bekleyen portal erişimini bildirir, sonra yedeği gönderir. */
    fun gonderHazirla(f: File) {
        // This is written before any network step, so the attempt time is kept even when
        // registration fails.
        Depolar.vt.ayarYaz("yedek_son_deneme", simdiIso())
        try {
            if (!bagli()) kendiligindenKaydol()
            if (Depolar.vt.ayar("yedek_erisim_gonder") == "1") {
                // Only YedekHatasi is swallowed here. The pending flag remains for the next
                // attempt.
                try { erisimBildir() } catch (_: YedekHatasi) { /* bildirim hatası yedeği durdurmaz */ }
            }
        } catch (e: YedekHatasi) {
            // A registration failure is recorded and rethrown, so gonder is never reached.
            Depolar.vt.ayarYaz("yedek_son_hata", e.message)
            YedekDurumu.surum++
            throw e
        }
        // gonder records its own success or error.
        gonder(f)
    }

    /**
     * Trimming a trailing '/' from adres avoids a double slash, since every yol starts with '/'.
     */
    private fun istek(yol: String): HttpRequest.Builder =
        HttpRequest.newBuilder(URI.create(adres.trimEnd('/') + yol))
            .header("User-Agent", "DorleLinPortal/2.2.2")

    /**
     * Network and interrupt failures are turned into YedekHatasi so callers catch a single type.
     */
    private fun <T> gonderIstek(r: HttpRequest, h: HttpResponse.BodyHandler<T>): HttpResponse<T> = try {
        http.send(r, h)
    } catch (e: IOException) {
        throw YedekHatasi("Sunucuya ulaşılamadı. İnternet bağlantısını kontrol edin.")
    } catch (e: InterruptedException) {
        throw YedekHatasi("İşlem yarıda kesildi.")
    }

    /**
     * The server's "hata" field is preferred when present. Otherwise a 401 gets the reconnect
     * message and, for example, a 500 gives "Sunucu hatası (500)". govde is null for downloads,
     * whose body is written to a file.
     */
    private fun hataMesaji(kod: Int, govde: String?): String {
        val h = govde?.let { Json.metin(it, "hata") }
        return h ?: if (kod == 401) "Bu bilgisayarın sunucu bağlantısı geçersiz. Yeniden bağlanın." else "Sunucu hatası ($kod)"
    }

    /** Sunucuya gönderilen cihaz adı (makine adı); alınamazsa boş. */
    private fun cihazAdi() = try { InetAddress.getLocalHost().hostName } catch (_: Exception) { "" }

    /** 200 cevabından (ad, anahtar) çifti; anahtar yoksa hata. */
    private fun anahtarCevabi(c: HttpResponse<String>): Pair<String, String> {
        // The name is optional and becomes empty if missing; a missing token field is an error.
        if (c.statusCode() != 200) throw YedekHatasi(hataMesaji(c.statusCode(), c.body()))
        val anahtar = Json.metin(c.body(), "anahtar") ?: throw YedekHatasi("Sunucudan beklenmeyen cevap geldi.")
        return (Json.metin(c.body(), "ad") ?: "") to anahtar
    }

    /** Firma adı ve cihaz adıyla (varsa erişim türeviyle) sunucuya kaydolur, gelen anahtarı ve dükkan bilgisini saklar. */
    fun kendiligindenKaydol() {
        val vt = Depolar.vt
        // A failed query or missing row falls back to an empty firm name, so registration still
        // proceeds.
        val firma = try { vt.tekMetin("SELECT ad FROM firma WHERE id = 1") ?: "" } catch (_: Exception) { "" }
        val erisim = vt.ayar("yedek_erisim")
        // The erisim field is included only when a derivative is stored, and every value goes
        // through Json.yaz.
        val govde = "{\"ad\":" + Json.yaz(firma) + ",\"cihaz\":" + Json.yaz(cihazAdi()) +
            (if (erisim != null) ",\"erisim\":" + Json.yaz(erisim) else "") + "}"
        val istek = istek("/kayit").timeout(Duration.ofSeconds(30))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(govde)).build()
        val cevap = gonderIstek(istek, HttpResponse.BodyHandlers.ofString())
        val (ad, anahtar) = anahtarCevabi(cevap)
        vt.ayarYaz("yedek_anahtar", anahtar)
        vt.ayarYaz("yedek_dukkan", Json.metin(cevap.body(), "dukkan") ?: "")
        vt.ayarYaz("yedek_dukkan_ad", ad)
        // The derivative travelled with the registration, so the pending flag is cleared.
        if (erisim != null) vt.ayarYaz("yedek_erisim_gonder", null)
        // A successful registration clears any earlier error.
        vt.ayarYaz("yedek_son_hata", null)
        YedekDurumu.surum++
    }

    /** Portal erişim bilgileriyle giriş; (ad, anahtar) döner. */
    fun erisimGiris(tel: String, kadi: String, sifre: String): Pair<String, String> {
        // The derivative is recomputed from the arguments and nothing is stored here. The caller
        // receives the (ad, anahtar) pair.
        val govde = "{\"erisim\":" + Json.yaz(erisimTuret(tel, kadi, sifre)) + ",\"cihaz\":" + Json.yaz(cihazAdi()) + "}"
        val istek = istek("/erisim-giris").timeout(Duration.ofSeconds(30))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(govde)).build()
        return anahtarCevabi(gonderIstek(istek, HttpResponse.BodyHandlers.ofString()))
    }

    /** Bağlıyken kayıtlı erişim türevini sunucuya iletir ve bekleme bayrağını siler. */
    fun erisimBildir() {
        // Without a token or a stored derivative this returns quietly and leaves the pending flag
        // as it is.
        val t = anahtar() ?: return
        val e = Depolar.vt.ayar("yedek_erisim") ?: return
        val istek = istek("/erisim").timeout(Duration.ofSeconds(30))
            .header("Authorization", "Bearer $t")
            .header("Content-Type", "application/json")
            .PUT(HttpRequest.BodyPublishers.ofString("{\"erisim\":" + Json.yaz(e) + "}")).build()
        val cevap = gonderIstek(istek, HttpResponse.BodyHandlers.ofString())
        if (cevap.statusCode() != 200) throw YedekHatasi(hataMesaji(cevap.statusCode(), cevap.body()))
        Depolar.vt.ayarYaz("yedek_erisim_gonder", null)
        YedekDurumu.surum++
    }

    /** Açık ve bağlıyken sunucuya /merhaba isteği yollar; hatalar yutulur. */
    fun merhaba() {
        // When the server is disabled or not connected, no request is made. The response body is
        // discarded and all failures are ignored.
        if (!acik()) return
        val t = anahtar() ?: return
        val istek = istek("/merhaba").timeout(Duration.ofSeconds(20))
            .header("Authorization", "Bearer $t").GET().build()
        try { gonderIstek(istek, HttpResponse.BodyHandlers.discarding()) } catch (_: Exception) { }
    }

    fun gonder(f: File) {
        // The token is checked outside the try, so "not connected" is neither stored as
        // yedek_son_hata nor bumps the version.
        val t = anahtar() ?: throw YedekHatasi("Sunucuya bağlı değil.")
        try {
            val istek = istek("/yedek").timeout(Duration.ofMinutes(15))
                .header("Authorization", "Bearer $t")
                .header("X-Icerik-Ozeti", sha256(f))
                .PUT(HttpRequest.BodyPublishers.ofFile(f.toPath())).build()
            val cevap = gonderIstek(istek, HttpResponse.BodyHandlers.ofString())
            if (cevap.statusCode() != 200) throw YedekHatasi(hataMesaji(cevap.statusCode(), cevap.body()))
            // The success time is stored only on a 200 response.
            Depolar.vt.ayarYaz("yedek_son_sunucu", simdiIso())
            Depolar.vt.ayarYaz("yedek_son_hata", null)
        } catch (e: YedekHatasi) {
            Depolar.vt.ayarYaz("yedek_son_hata", e.message)
            throw e
        } finally {
            // The version is bumped on success and failure alike.
            YedekDurumu.surum++
        }
    }

    /** Sunucudaki yedekler — token verilmezse bu bağlantınınki. */
    fun liste(anahtar: String? = this.anahtar()): List<SunucuYedegi> {
        // Passing a token, such as one returned by erisimGiris, lists another connection's
        // backups. The default is read at call time.
        val t = anahtar ?: throw YedekHatasi("Sunucuya bağlı değil.")
        val istek = istek("/yedekler").timeout(Duration.ofSeconds(30))
            .header("Authorization", "Bearer $t").GET().build()
        val cevap = gonderIstek(istek, HttpResponse.BodyHandlers.ofString())
        if (cevap.statusCode() != 200) throw YedekHatasi(hataMesaji(cevap.statusCode(), cevap.body()))
        // {"yedekler":[{ad,boyut,zaman},...]} — düz nesneler regex ile ayrıştırılır.
        return Regex("""\{[^{}]*\}""").findAll(cevap.body().substringAfter("\"yedekler\"")).mapNotNull { m ->
            val o = m.value
            // Each brace-free {...} after the "yedekler" key is taken as one entry. Entries
            // without "ad" are dropped, a missing boyut becomes 0 and a missing zaman becomes "".
            SunucuYedegi(Json.metin(o, "ad") ?: return@mapNotNull null, Json.sayi(o, "boyut") ?: 0L, Json.metin(o, "zaman").orEmpty())
        }.toList()
    }

    /** Sunucudan bir yedeği indirir (token verilmezse bu bağlantınınki). Boyutu doğrular; dosyayı yedekler klasörüne "sunucu-" önekiyle bırakır, yolunu döner. */
    fun indir(y: SunucuYedegi, anahtar: String? = this.anahtar()): File {
        val t = anahtar ?: throw YedekHatasi("Sunucuya bağlı değil.")
        // Only eight digits, '-', six digits and ".aypy" are accepted, so the name cannot carry
        // path separators into the file or URL path.
        if (!Regex("""^\d{8}-\d{6}\.aypy$""").matches(y.ad)) throw YedekHatasi("Geçersiz yedek adı.")
        val hedef = File(Klasor.yedekler, "sunucu-${y.ad}")
        // The download goes to a hidden temporary file, so a failed transfer never overwrites an
        // existing hedef.
        val gecici = File(Klasor.yedekler, ".sunucu-${y.ad}.iniyor")
        val istek = istek("/yedek/${y.ad}").timeout(Duration.ofMinutes(15))
            .header("Authorization", "Bearer $t").GET().build()
        val cevap = gonderIstek(istek, HttpResponse.BodyHandlers.ofFile(gecici.toPath()))
        // The body was written to a file, so the message is built from the status code alone.
        if (cevap.statusCode() != 200) { gecici.delete(); throw YedekHatasi(hataMesaji(cevap.statusCode(), null)) }
        // A boyut of 0 means the size is unknown, and the length check is skipped.
        if (y.boyut > 0 && gecici.length() != y.boyut) { gecici.delete(); throw YedekHatasi("Yedek eksik indi, tekrar deneyin.") }
        // Deleting first lets the rename replace an earlier download of the same name.
        hedef.delete()
        if (!gecici.renameTo(hedef)) throw YedekHatasi("İndirilen yedek kaydedilemedi.")
        return hedef
    }

    private fun sha256(f: File): String {
        val sin = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val t = ByteArray(65536)
            // The file is read in 64 KiB chunks, feeding only the n bytes read each time. read
            // returns -1 at the end of the file.
            while (true) { val n = ins.read(t); if (n < 0) break; sin.update(t, 0, n) }
        }
        return sin.digest().joinToString("") { "%02x".format(it) }
    }
}
