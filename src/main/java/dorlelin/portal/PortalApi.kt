/*
 * Wraps the portal server's HTTP API in one shared object. Each call builds its request with
 * istek, which uses a fixed host, a 30 second timeout and a bearer key. The request then goes
 * through gonder, which turns network failures and non-200 replies into PortalHatasi. The JSON
 * reply is parsed with MiniJson into data classes, and missing fields become empty strings or
 * zero. The membership calls durum and basvur also store the resulting status under
 * "portal_durum", and durum updates the shared Portal flags. fotoIndir is the exception: it skips
 * the key and returns null instead of throwing.
 */
package dorlelin.portal

import dorlelin.Depolar
import dorlelin.yedek.YedekHatasi
import dorlelin.yedek.YedekSunucu
import java.io.IOException
import java.net.ProxySelector
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

object PortalApi {

    /**
     * One client is shared by every call and is built on first use, with a 20 second connect
     * timeout and the system's default proxy selector.
     */
    private val http: HttpClient by lazy {
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(20))
            .proxy(ProxySelector.getDefault())  // ortamdaki vekil
            .build()
    }

    /**
     * Returns the stored key if there is one. Otherwise it registers once and reads the key again.
     * A YedekHatasi is rethrown as PortalHatasi with the same message, and a key still absent
     * after registration also throws.
     */
    private fun anahtar(): String {
        YedekSunucu.anahtar()?.let { return it }
        try { YedekSunucu.kendiligindenKaydol() } catch (e: YedekHatasi) { throw PortalHatasi(e.message ?: "Sunucuya kaydolunamadı") }
        return YedekSunucu.anahtar() ?: throw PortalHatasi("Sunucuya kaydolunamadı")
    }

    /**
     * anahtar() runs when the builder is created, so a registration failure throws before anything
     * is sent. Callers may still override the timeout, as fotoYukle does.
     */
    private fun istek(yol: String): HttpRequest.Builder =
        HttpRequest.newBuilder(URI.create((Depolar.vt.ayar("portal_sunucu") ?: "https://sunucu.example").trimEnd('/') + yol))
            .timeout(Duration.ofSeconds(30))
            .header("User-Agent", "DorleLinPortal/2.2.2")
            .header("Authorization", "Bearer ${anahtar()}")

    private fun gonder(r: HttpRequest): String {
        // Only IOException and InterruptedException are turned into user-facing messages, and the
        // original exception is not attached.
        val yanit = try { http.send(r, HttpResponse.BodyHandlers.ofString()) }
        catch (e: IOException) { throw PortalHatasi("Sunucuya ulaşılamadı. İnternet bağlantısını kontrol edin.") }
        catch (e: InterruptedException) { throw PortalHatasi("İşlem yarıda kesildi.") }
        // Any status other than 200, including 201 or 204, counts as a failure. The message comes
        // from a string "hata" field if the body parses as a JSON object. Otherwise it falls back
        // to a text like "Sunucu hatası (503)", because runCatching absorbs parse errors.
        if (yanit.statusCode() != 200) {
            throw PortalHatasi(
                runCatching { MiniJson.coz(yanit.body()).harita()["hata"].metinMi() }.getOrNull()
                    ?: "Sunucu hatası (${yanit.statusCode()})"
            )
        }
        return yanit.body()
    }

    /** Kendi üyelik durumu. Sunucudaki anahtar bizimkiyle uyuşmazsa durum YOK sayılır. */
    fun durum(): UyelikDurumu {
        val yanit = gonder(istek("/uyelik").GET().build()).let { MiniJson.coz(it).harita() }
        var durum = UyelikDurumu.bul(yanit["durum"].metinMi())
        // Anahtar başkasınınsa "onaylı" ya da "bekliyor" durumu geçersiz sayılır.
        val sunucununPubkey = yanit["pubkey"].metinMi().orEmpty()
        // The downgrade needs a non-empty server pubkey that differs from Kimlik.acik. A missing
        // pubkey leaves the server's status as it is, and statuses other than ONAYLI and BEKLIYOR
        // are never changed.
        if (sunucununPubkey.isNotEmpty() && sunucununPubkey != Kimlik.acik && (durum == UyelikDurumu.ONAYLI || durum == UyelikDurumu.BEKLIYOR)) {
            durum = UyelikDurumu.YOK
        }
        // Only a JSON boolean true grants admin. A missing value or the string "true" gives false.
        Portal.yonetici = yanit["yonetici"] == true
        Portal.engelSebebi = yanit["sebep"].metinMi().orEmpty()
        // The stored status is the one after the pubkey check, so the saved value and the returned
        // value always match.
        Depolar.vt.ayarYaz("portal_durum", durum.kod)
        return durum
    }

    /** Yönetici: site başına ziyaret ve indirme sayıları. */
    data class SiteSayi(val ziyaret: Int, val tekil: Int, val indirme: Int, val guncelleme: Int)

    /**
     * site defaults to empty because istatistik fills it only when the reply has a "site" object.
     */
    data class Istatistik(
        val toplam: Int, val gun1: Int, val gun7: Int, val gun30: Int,
        val uye: Int, val bekleyen: Int, val surumler: Map<String, Int>,
        val site: Map<String, SiteSayi> = emptyMap()
    )
    data class Sikayet(val id: String, val zaman: String, val sikayetci: String, val sikayetciAd: String,
                       val hedef: String, val hedefAd: String, val hedefPubkey: String,
                       val tur: String, val ref: String, val ozet: String, val sebep: String, val durum: String)
    data class Gizli(val ref: String, val zaman: String, val sebep: String, val baslik: String)

    /**
     * Trims ref to 200 characters and ozet and sebep to 300 before sending. tur and hedefPubkey
     * are sent unchanged, and the reply body is ignored.
     */
    fun sikayet(tur: String, hedefPubkey: String, ref: String, ozet: String, sebep: String) {
        postJson("/sikayet", mapOf(
            "tur" to tur, "hedef_pubkey" to hedefPubkey,
            "ref" to ref.take(200), "ozet" to ozet.take(300), "sebep" to sebep.take(300)
        ))
    }

    fun sikayetler(): Pair<List<Sikayet>, List<Gizli>> {
        val j = gonder(istek("/yonetim/sikayetler").GET().build()).let { MiniJson.coz(it).harita() }
        // Each list element is read as a map, and any absent field becomes "" so the constructor
        // never gets null.
        val sk = j["sikayetler"].liste().map {
            val m = it.harita()
            Sikayet(m["id"].metinMi().orEmpty(), m["zaman"].metinMi().orEmpty(), m["sikayetci"].metinMi().orEmpty(),
                m["sikayetci_ad"].metinMi().orEmpty(), m["hedef"].metinMi().orEmpty(), m["hedef_ad"].metinMi().orEmpty(),
                m["hedef_pubkey"].metinMi().orEmpty(), m["tur"].metinMi().orEmpty(), m["ref"].metinMi().orEmpty(),
                m["ozet"].metinMi().orEmpty(), m["sebep"].metinMi().orEmpty(), m["durum"].metinMi().orEmpty())
        }
        val gz = j["gizli"].liste().map {
            val m = it.harita()
            Gizli(m["ref"].metinMi().orEmpty(), m["zaman"].metinMi().orEmpty(), m["sebep"].metinMi().orEmpty(),
                m["baslik"].metinMi().orEmpty())
        }
        return sk to gz
    }

    /**
     * kapat=true sends "kapat" and false sends "ac", so both closing and reopening go through this
     * one call.
     */
    fun sikayetIslem(id: String, kapat: Boolean) {
        postJson("/yonetim/sikayet", mapOf("id" to id, "islem" to if (kapat) "kapat" else "ac"))
    }

    /**
     * gizle goes out as a JSON boolean, and only baslik is shortened, to 120 characters.
     */
    fun gizle(ref: String, gizle: Boolean, sebep: String = "", baslik: String = "") {
        postJson("/yonetim/gizle", mapOf("ref" to ref, "gizle" to gizle, "sebep" to sebep, "baslik" to baslik.take(120)))
    }

    /**
     * Shared POST path for the admin and complaint calls. It returns the raw body, which those
     * callers discard.
     */
    private fun postJson(yol: String, veri: Map<String, Any?>): String {
        val r = istek(yol).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(MiniJson.yaz(veri))).build()
        return gonder(r)
    }

    fun istatistik(): Istatistik {
        val j = gonder(istek("/yonetim/istatistik").GET().build()).let { MiniJson.coz(it).harita() }
        // Version keys are turned into strings, and non-numeric counts become 0. Fractional
        // numbers are truncated, so 3.7 becomes 3. A missing or non-object "surumler" gives an
        // empty map.
        val sv = (j["surumler"] as? Map<*, *>)?.entries?.associate { it.key.toString() to ((it.value as? Number)?.toInt() ?: 0) }.orEmpty()
        val site = (j["site"] as? Map<*, *>)?.entries?.associate { e ->
            val m = e.value as? Map<*, *> ?: emptyMap<Any, Any>()
            e.key.toString() to SiteSayi(
                (m["ziyaret"] as? Number)?.toInt() ?: 0,
                (m["tekil"] as? Number)?.toInt() ?: 0,
                (m["indirme"] as? Number)?.toInt() ?: 0,
                (m["guncelleme"] as? Number)?.toInt() ?: 0
            )
        }.orEmpty()
        // Same rule for the top-level totals: a missing or non-numeric field gives 0.
        fun n(k: String) = (j[k] as? Number)?.toInt() ?: 0
        return Istatistik(n("toplam"), n("gun1"), n("gun7"), n("gun30"), n("uye"), n("bekleyen"), sv, site)
    }

    /** Yönetici: başvuru listesi */
    data class Basvuru(val no: String, val durum: String, val ad: String, val yetkili: String,
                       val tel: String, val il: String, val ilce: String, val basvuru: String,
                       val pubkey: String = "", val sebep: String = "", val sonGorulme: String = "",
                       val surum: String = "", val sikayet: Int = 0)

    fun basvurular(): List<Basvuru> {
        val j = gonder(istek("/yonetim/basvurular").GET().build()).let { MiniJson.coz(it).harita() }
        return j["basvurular"].liste().map {
            val m = it.harita()
            Basvuru(m["no"].metinMi().orEmpty(), m["durum"].metinMi().orEmpty(),
                m["ad"].metinMi().orEmpty(), m["yetkili"].metinMi().orEmpty(),
                m["tel"].metinMi().orEmpty(), m["il"].metinMi().orEmpty(),
                m["ilce"].metinMi().orEmpty(), m["basvuru"].metinMi().orEmpty(),
                m["pubkey"].metinMi().orEmpty(), m["sebep"].metinMi().orEmpty(),
                m["son_gorulme"].metinMi().orEmpty(), m["surum"].metinMi().orEmpty(),
                (m["sikayet"] as? Number)?.toInt() ?: 0)
        }
    }

    /** Yönetici: başvuru kararını gönderir. */
    fun karar(no: String, karar: String, sebep: String = "") {
        // Builds the same JSON POST as postJson inline, and the reply is discarded.
        val r = istek("/yonetim/karar").header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(MiniJson.yaz(mapOf("no" to no, "karar" to karar, "sebep" to sebep)))).build()
        gonder(r)
    }

    /** Üyelik başvurusu gönderir; sunucunun döndürdüğü durumu kaydeder. */
    fun basvur(ad: String, yetkili: String, tel: String, il: String, ilce: String): UyelikDurumu {
        // Sends Kimlik.acik so the application is tied to this installation's key. Unlike durum,
        // the returned status is stored without any pubkey comparison.
        val govde = MiniJson.yaz(mapOf(
            "pubkey" to Kimlik.acik, "ad" to ad, "yetkili" to yetkili, "tel" to tel, "il" to il, "ilce" to ilce
        ))
        val r = istek("/uyelik").header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(govde)).build()
        val yanit = gonder(r).let { MiniJson.coz(it).harita() }
        val durum = UyelikDurumu.bul(yanit["durum"].metinMi())
        Depolar.vt.ayarYaz("portal_durum", durum.kod)
        return durum
    }

    /** Üye profilleri ve "gizli" listesindeki anahtarlar. */
    fun uyeler(): Pair<List<Uye>, Set<String>> {
        val yanit = gonder(istek("/uyeler").GET().build()).let { MiniJson.coz(it).harita() }
        // Entries without a string pubkey are dropped entirely. The other profile fields default
        // to "".
        val uyeler = yanit["uyeler"].liste().mapNotNull {
            val m = it.harita()
            Uye(
                pubkey = m["pubkey"].metinMi() ?: return@mapNotNull null,
                ad = m["ad"].metinMi().orEmpty(), yetkili = m["yetkili"].metinMi().orEmpty(),
                tel = m["tel"].metinMi().orEmpty(), il = m["il"].metinMi().orEmpty(),
                ilce = m["ilce"].metinMi().orEmpty()
            )
        }
        // Non-string entries are skipped, and duplicates collapse because the result is a set.
        val gizli = (yanit["gizli"] as? List<*>)?.mapNotNull { it as? String }?.toSet().orEmpty()
        return uyeler to gizli
    }

    // ── üyenin fotoğrafı ──────────────────────
    /** Fotoğrafı yükler; yayımlanmış adresi döner. */
    fun fotoYukle(jpeg: ByteArray): String {
        // The later timeout call replaces the 30 seconds set by istek. The JPEG bytes are sent as
        // the raw body.
        val r = istek("/foto").header("Content-Type", "image/jpeg")
            .timeout(Duration.ofMinutes(2))   // yükleme için daha uzun süre
            .POST(HttpRequest.BodyPublishers.ofByteArray(jpeg)).build()
        // A reply without a string "url" is treated as a failed upload.
        return gonder(r).let { MiniJson.coz(it).harita() }["url"].metinMi()
            ?: throw PortalHatasi("Fotoğraf yüklenemedi")
    }

    /** Bir üyenin fotoğrafını indirir (yoksa null). */
    fun fotoIndir(url: String): ByteArray? = try {
        // The request is built directly rather than through istek, so it carries no Authorization
        // header and never triggers registration. Any exception or a non-200 status yields null.
        val r = java.net.http.HttpRequest.newBuilder(java.net.URI.create(url))
            .timeout(Duration.ofSeconds(30)).header("User-Agent", "DorleLinPortal/2.2.2")
            .GET().build()
        val y = http.send(r, java.net.http.HttpResponse.BodyHandlers.ofByteArray())
        if (y.statusCode() == 200) y.body() else null
    } catch (_: Exception) { null }
}
