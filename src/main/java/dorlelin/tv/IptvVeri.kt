/*
 * Turns IPTV sources into in-memory content and schedule data. HTTP helpers fetch M3U text, Xtream
 * JSON and XMLTV files, follow redirects by hand and undo gzip. The M3U parser sorts each entry
 * into live channels, films or series episodes. icerikYukle picks the M3U or Xtream path for each
 * profile and passes every download through a file cache that checks freshness, falls back to the
 * last saved copy and records a warning. epgYukle reads each XMLTV source with a streaming parser,
 * keeping only programmes for the wanted channels within a time window, and arsivAdresi joins a
 * channel's catch-up settings with a programme's times to build a replay address.
 */
package dorlelin.tv

import dorlelin.Json
import dorlelin.jMap
import dorlelin.lng
import dorlelin.str
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Locale
import java.util.zip.GZIPInputStream
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants

/** Varsayılan User-Agent (VLC). */
const val IPTV_UA = "VLC/3.0.24 LibVLC/3.0.24"

private val TRL = Locale.forLanguageTag("tr-TR")

/* ============================================================ */
/*  Ağ yardımcıları                                             */
/* ============================================================ */

fun httpMi(s: String) = s.startsWith("http://", true) || s.startsWith("https://", true)

/**
 * Akış açar. Yönlendirmeleri (redirect) kendimiz takip ediyoruz;
 * gövde gzip ise açılmış olarak döner.
 */
fun httpAc(adres: String, ua: String = IPTV_UA, zamanAsimi: Int = 30_000): InputStream {
    var url = adres
    // Six attempts at most: each 3xx response sets a new address and loops, and the first
    // non-redirect response either throws or returns the body. If all six attempts are redirects,
    // control falls through to the error after the loop.
    repeat(6) {
        val b = URI(url).toURL().openConnection() as HttpURLConnection
        b.connectTimeout = 15_000
        b.readTimeout = zamanAsimi
        // Redirects are handled by this loop rather than by the connection, so a change of scheme
        // such as http to https is followed too; HttpURLConnection does not follow those by
        // itself.
        b.instanceFollowRedirects = false
        b.setRequestProperty("User-Agent", ua)
        // The body may arrive compressed because gzip is requested; gzipIseAc detects it from the
        // magic bytes, not from the Content-Encoding header.
        b.setRequestProperty("Accept-Encoding", "gzip")
        // Reading responseCode sends the request, so connection failures and timeouts surface here
        // as IOExceptions, not as IptvHata.
        val kod = b.responseCode
        if (kod in 300..399) {
            val yeni = b.getHeaderField("Location") ?: throw IptvHata("Yönlendirme adresi yok")
            // A relative Location such as "/live/x.ts" is resolved against the address that
            // produced the redirect.
            url = URI(url).resolve(yeni).toString()
            b.disconnect()
            return@repeat
        }
        return when {
            // Status codes map to messages: 401 and 403 point at credentials or subscription, 404
            // gets its own message, and every other code from 400 up is a generic server error.
            kod == 401 || kod == 403 -> throw IptvHata("Sunucu erişimi reddetti (HTTP $kod). Kullanıcı adı/şifre ya da üyelik süresi kontrol edilmeli.")
            kod == 404 -> throw IptvHata("Adres bulunamadı (HTTP 404)")
            kod >= 400 -> throw IptvHata("Sunucu hatası (HTTP $kod)")
            else -> gzipIseAc(BufferedInputStream(b.inputStream))
        }
    }
    throw IptvHata("Çok fazla yönlendirme")
}

/** gzip bayt başlığına bakarak açar. */
fun gzipIseAc(ham: InputStream): InputStream {
    // mark/reset needs a stream that supports marking; a raw stream is wrapped in
    // BufferedInputStream first, because that class supports it.
    val b = if (ham.markSupported()) ham else BufferedInputStream(ham)
    // Two bytes are peeked and then rewound, so the returned stream still starts at the first byte
    // whether or not it gets decompressed.
    b.mark(2)
    val b1 = b.read(); val b2 = b.read()
    b.reset()
    // 0x1f 0x8b is the gzip signature. A stream shorter than two bytes reads -1 and is passed
    // through unchanged.
    return if (b1 == 0x1f && b2 == 0x8b) BufferedInputStream(GZIPInputStream(b, 65536)) else b
}

/**
 * Buffers the whole body in memory and decodes it as UTF-8, with a 90-second read timeout for
 * large playlists.
 */
fun metinIndir(adres: String, ua: String = IPTV_UA): String =
    httpAc(adres, ua, 90_000).use { it.readBytes().toString(Charsets.UTF_8) }

/**
 * Writes into a sibling ".indiriliyor" file first, so a failed or partial download throws before
 * the existing target is touched.
 */
fun dosyayaIndir(adres: String, hedef: File, ua: String = IPTV_UA) {
    hedef.parentFile?.mkdirs()
    val gecici = File(hedef.parentFile, hedef.name + ".indiriliyor")
    httpAc(adres, ua, 120_000).use { g ->
        gecici.outputStream().use { o -> g.copyTo(o, 256 * 1024) }
    }
    if (hedef.exists()) hedef.delete()
    // If renameTo fails, the temporary file is copied over the target and then deleted.
    if (!gecici.renameTo(hedef)) { gecici.copyTo(hedef, overwrite = true); gecici.delete() }
}

/**
 * Form-style URL encoding in UTF-8, so spaces become '+'.
 */
internal fun String.kodla(): String = URLEncoder.encode(this, "UTF-8")
/**
 * Hex digest of the string's UTF-8 bytes, two lowercase hex digits per byte, so always 64
 * characters.
 */
fun sha256(s: String): String =
    MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

/* ============================================================ */
/*  M3U                                                         */
/* ============================================================ */

private val OZNITELIK = Regex("([A-Za-z0-9_\\-]+)=(\"([^\"]*)\"|'([^']*)'|([^\\s,]+))")

/**
 * Collects key=value pairs whose value is double-quoted, single-quoted or a bare token ending at
 * whitespace or a comma. Keys are lowercased and a repeated key keeps its last value. Example:
 * tvg-id="a" group-title='Haber' gives {tvg-id=a, group-title=Haber}.
 */
private fun oznitelikler(satir: String): Map<String, String> {
    val m = HashMap<String, String>()
    for (e in OZNITELIK.findAll(satir)) {
        // Only one of groups 3, 4 or 5 takes part in each match; an empty quoted value yields an
        // empty string.
        val deger = e.groups[3]?.value ?: e.groups[4]?.value ?: e.groups[5]?.value ?: ""
        m[e.groupValues[1].lowercase()] = deger.trim()
    }
    return m
}

/**
 * Tırnak içindeki virgülleri yok sayarak başlık ayrımı yapar.
 * Bazı listelerde "tvg-name=...,..." içinde virgül oluyor; düz split onu bozar.
 */
private fun extinfBol(satir: String): Pair<String, String> {
    // Toggles on every double quote and splits at the first comma outside quotes. For '#EXTINF:-1
    // tvg-name="A,B",Kanal 1' that gives the attribute head and the name "Kanal 1".
    var tirnak = false
    for (i in satir.indices) {
        val c = satir[i]
        if (c == '"') tirnak = !tirnak
        else if (c == ',' && !tirnak) return satir.substring(0, i) to satir.substring(i + 1).trim()
    }
    // With no unquoted comma the whole line becomes the head and the display name is empty.
    return satir to ""
}

/**
 * File extensions that mark an address as on-demand video rather than a live stream.
 */
private val FILM_UZANTILARI = setOf("mp4", "mkv", "avi", "mov", "wmv", "m4v", "flv", "webm", "mpg", "mpeg")
/**
 * Matches forms such as S01E02, s1 e10 or S02.E003: a season of up to two digits, then an episode
 * of up to three digits, bounded by word boundaries.
 */
private val SEZON_BOLUM = Regex("(?i)\\bS(\\d{1,2})\\s*[ ._-]?\\s*E(\\d{1,3})\\b")
/**
 * Matches a standalone four-digit year from 1900 to 2099.
 */
internal val YIL = Regex("\\b(19|20)\\d{2}\\b")

/** Yol + grup + ada bakarak içerik türünü kestirir. */
fun m3uIcerikTuru(adres: String, grup: String, ad: String): IcerikTuru {
    // The query string is dropped first, so tokens after '?' never affect the result. Xtream-style
    // /series/ and /movie/ paths decide the type before the extension is looked at.
    val yol = adres.substringBefore('?').lowercase()
    if ("/series/" in yol) return IcerikTuru.DIZI
    if ("/movie/" in yol) return IcerikTuru.FILM
    // The extension is the text after the last dot of the last path segment, or empty if there is
    // none. For example ".../live/1.ts" gives "ts", which is not in the set, so the result is
    // CANLI.
    val uzanti = yol.substringAfterLast('/').substringAfterLast('.', "")
    if (uzanti in FILM_UZANTILARI) {
        // A video file counts as a series episode when its name has an SxxEyy marker or its group
        // contains "dizi" or "series".
        val diziMi = SEZON_BOLUM.containsMatchIn(ad) ||
            "dizi" in grup.lowercase(TRL) || "series" in grup.lowercase(TRL)
        return if (diziMi) IcerikTuru.DIZI else IcerikTuru.FILM
    }
    return IcerikTuru.CANLI
}

/**
 * Single pass over the lines. #EXTINF, #EXTGRP and #EXTVLCOPT lines only set pending state, and
 * the next address line consumes that state and then resets it. Episodes are gathered per series
 * and turned into Dizi objects after the loop.
 */
fun m3uAyristir(metin: String): M3uSonuc {
    val kanallar = ArrayList<Kanal>()
    val filmler = ArrayList<Film>()
    // The key is group, NUL, series name, so one series name in two groups makes two series.
    // LinkedHashMap keeps the order of first appearance, and each episode carries the metadata of
    // its own entry.
    val diziBolumleri = LinkedHashMap<String, ArrayList<Pair<Bolum, Map<String, String>>>>()
    val epg = ArrayList<String>()

    var oz: Map<String, String> = emptyMap()
    var ad = ""; var extgrp = ""
    val opts = ArrayList<String>()
    // Counts every address line, so a film's eklenme is its position among all entries in
    // the file.
    var sira = 0

    for (ham in metin.lineSequence()) {
        // Trims first and then strips a leading byte-order mark, which can stick to the first line
        // of files saved with one.
        val satir = ham.trim().removePrefix("\uFEFF")
        if (satir.isEmpty()) continue
        when {
            satir.startsWith("#EXTM3U", true) -> {
                // EPG addresses can come from url-tvg or x-tvg-url, each possibly a
                // comma-separated list. They are deduplicated, also against earlier #EXTM3U
                // headers.
                val o = oznitelikler(satir)
                (listOfNotNull(o["url-tvg"], o["x-tvg-url"]))
                    .flatMap { it.split(',') }.map { it.trim() }
                    .filter { it.isNotEmpty() }.distinct()
                    .filterNot { it in epg }
                    .also { epg.addAll(it) }
            }
            satir.startsWith("#EXTINF", true) -> {
                val (bas, gorunenAd) = extinfBol(satir)
                oz = oznitelikler(bas)
                // The text after the unquoted comma is the name; if it is blank, tvg-name is used.
                ad = gorunenAd.ifBlank { oz["tvg-name"] ?: "" }
            }
            satir.startsWith("#EXTGRP:", true) -> extgrp = satir.substringAfter(':').trim()
            // "#EXTVLCOPT:http-referrer=x" is stored as ":http-referrer=x". Options pile up until
            // the next address line.
            satir.startsWith("#EXTVLCOPT:", true) -> satir.substringAfter(':').trim().takeIf { it.isNotEmpty() }?.let { opts.add(":$it") }
            // Any line not starting with '#' is treated as a stream address.
            !satir.startsWith("#") -> {
                var adres = satir
                // "url|User-Agent=...&Referer=..." biçimi
                if ('|' in adres && httpMi(adres)) {
                    val (a, basliklar) = adres.split('|', limit = 2)
                    adres = a
                    for (p in basliklar.split('&')) {
                        val k = p.substringBefore('=').trim().lowercase()
                        // A value that cannot be URL-decoded, for example because of a malformed %
                        // escape, is kept raw.
                        val v = try {
                            URLDecoder.decode(p.substringAfter('=', ""), "UTF-8")
                        } catch (e: Exception) {
                            p.substringAfter('=', "")
                        }
                        when (k) {
                            "user-agent" -> opts.add(":http-user-agent=$v")
                            "referrer", "referer" -> opts.add(":http-referrer=$v")
                        }
                    }
                }
                // group-title takes priority; #EXTGRP is used only when it is blank.
                val grup = (oz["group-title"].orEmpty()).ifBlank { extgrp }
                // With no name, the last path segment without the query is used, so
                // "…/live/123.ts" shows as "123.ts", and "Kanal" is used if that is empty too.
                val gorunen = ad.ifBlank { adres.substringBefore('?').substringAfterLast('/').ifBlank { "Kanal" } }
                val logo = oz["tvg-logo"] ?: oz["logo"] ?: ""
                sira++
                when (m3uIcerikTuru(adres, grup, gorunen)) {
                    // The film extension is the text after the last dot of the address without its
                    // query, defaulting to "mp4" when there is no dot. opts.toList() copies the
                    // options, because opts is cleared afterwards.
                    IcerikTuru.FILM -> filmler.add(Film(id = adres, ad = gorunen, kategori = grup, poster = logo,
                        adres = adres, uzanti = adres.substringBefore('?').substringAfterLast('.', "mp4"),
                        eklenme = sira.toLong(), secenekler = opts.toList()))
                    IcerikTuru.DIZI -> {
                        val m = SEZON_BOLUM.find(gorunen)
                        // The series name is the text before the SxxEyy marker, with trailing
                        // separators trimmed: "Dizi Adi - S01E05" gives "Dizi Adi", season 1,
                        // episode 5.
                        val ham2 = if (m != null) gorunen.substring(0, m.range.first) else gorunen
                        val diziAdi = ham2.trim().trimEnd('-', '\u2013', ':', '|', '.').trim().ifBlank { gorunen }
                        // Without a marker the whole name is the series name, with season 1 and
                        // episode 0; episode 0 is renumbered after sorting.
                        val sezon = m?.groupValues?.get(1)?.toIntOrNull() ?: 1
                        val bolum = m?.groupValues?.get(2)?.toIntOrNull() ?: 0
                        diziBolumleri.getOrPut(grup + "\u0000" + diziAdi) { ArrayList() }
                            .add(Bolum(id = adres, sezon = sezon, no = bolum, ad = gorunen, adres = adres,
                                resim = logo, secenekler = opts.toList()) to
                                mapOf("logo" to logo, "grup" to grup, "ad" to diziAdi))
                    }
                    IcerikTuru.CANLI -> {
                        // The archive length comes from catchup-days, tvg-rec or timeshift, in
                        // that order, and a non-numeric value counts as 0.
                        val cgun = (oz["catchup-days"] ?: oz["tvg-rec"] ?: oz["timeshift"])?.toIntOrNull() ?: 0
                        val ctur = oz["catchup"] ?: oz["catchup-type"] ?: ""
                        // An archive exists when a catch-up type is given or the day count is
                        // positive. Days default to 7 and the type to "default", so
                        // catchup="append" alone gives Arsiv(7, "append", source).
                        val arsiv = if (ctur.isNotBlank() || cgun > 0)
                            Arsiv(if (cgun > 0) cgun else 7, ctur.ifBlank { "default" }, oz["catchup-source"] ?: "") else null
                        kanallar.add(Kanal(id = adres, ad = gorunen, adres = adres, grup = grup, logo = logo,
                            epgId = oz["tvg-id"] ?: "", numara = oz["tvg-chno"]?.toIntOrNull() ?: 0,
                            arsiv = arsiv, secenekler = opts.toList()))
                    }
                }
                // Clears all pending attributes so that they never carry over to the next entry.
                oz = emptyMap(); ad = ""; extgrp = ""; opts.clear()
            }
        }
    }

    // The series name, group and poster come from the first episode added under each key.
    val diziler = diziBolumleri.map { (anahtar, liste) ->
        val ilk = liste.first().second
        val bolumler = liste.map { it.first }
            .sortedWith(compareBy({ it.sezon }, { it.no }))
            .mapIndexed { i, b -> if (b.no == 0) b.copy(no = i + 1) else b }
            .let { tekillestir(it, { b -> b.id }, { b, id -> b.copy(id = id) }) }
        // The id carries the grouping key, NUL separator included, behind an "m3u:" prefix.
        Dizi(id = "m3u:$anahtar", ad = ilk["ad"] ?: "", kategori = ilk["grup"] ?: "", poster = ilk["logo"] ?: "", bolumler = bolumler)
    }
    return M3uSonuc(
        kanallar = tekillestir(kanallar, { it.id }, { k, id -> k.copy(id = id) }),
        filmler = tekillestir(filmler, { it.id }, { f, id -> f.copy(id = id) }),
        diziler = diziler, epgAdresleri = epg)
}

/**
 * Keeps the order and the first occurrence's id; later duplicates get "#n" with their count. Ids
 * a, a, b, a become a, a#2, b, a#3.
 */
fun <T> tekillestir(liste: List<T>, kimlik: (T) -> String, yeni: (T, String) -> T): List<T> {
    val g = HashMap<String, Int>()
    return liste.map {
        val id = kimlik(it)
        val n = (g[id] ?: 0) + 1
        g[id] = n
        if (n == 1) it else yeni(it, "$id#$n")
    }
}

/* ============================================================ */
/*  Xtream adres çözümleme                                      */
/* ============================================================ */

/**
 * get.php / player_api URL'sinden (sunucu, kullanıcı, şifre) çıkarır.
 * Yol kök dışında olabildiği için taban adresi yoluyla birlikte saklanır.
 */
fun xtreamAdresiCoz(adres: String): Triple<String, String, String>? {
    // Accepts only paths ending in get.php or player_api.php. Parameter names are lowercased and
    // values URL-decoded, and both username and password must be present. Any parse or decode
    // exception returns null.
    val a = adres.trim()
    if (!httpMi(a)) return null
    return try {
        val u = URI(a)
        val yol = u.path ?: ""
        if (!yol.endsWith("/get.php") && !yol.endsWith("/player_api.php")) return null
        val q = (u.rawQuery ?: "").split('&').associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8").lowercase() to
                URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val k = q["username"] ?: return null
        val s = q["password"] ?: return null
        // The port is written only when the URI has one explicitly, which u.port reports as -1
        // otherwise.
        val port = if (u.port > 0) ":" + u.port else ""
        val tabanYol = yol.substringBeforeLast('/')
        Triple(u.scheme + "://" + u.host + port + tabanYol, k, s)
    } catch (e: Exception) { null }
}

/**
 * Captures scheme plus host and port, user, password, and the numeric id before the extension dot.
 */
private val XTREAM_FILM_ADRES =
    Regex("(https?://[^/]+)/(?:movie|series)/([^/]+)/([^/]+)/(\\d+)\\.", RegexOption.IGNORE_CASE)

/** "http://host/movie/user/pass/12345.mp4" → (istemci, 12345). */
fun xtreamFilmAdresi(adres: String, ua: String = IPTV_UA): Pair<XtreamIstemci, Long>? {
    // A non-matching address or an id too large for Long yields null.
    val m = XTREAM_FILM_ADRES.find(adres) ?: return null
    val id = m.groupValues[4].toLongOrNull() ?: return null
    return XtreamIstemci(m.groupValues[1], m.groupValues[2], m.groupValues[3], ua) to id
}

/* ============================================================ */
/*  Süre, puan ve içerik yükleme                                */
/* ============================================================ */

fun sureMetni(sn: Long): String {
    // Whole minutes only: 3725 gives "1 sa 2 dk", 59 gives "0 dk", and zero or negative gives an
    // empty string.
    if (sn <= 0) return ""
    val saat = sn / 3600; val dk = (sn % 3600) / 60
    return if (saat > 0) "$saat sa $dk dk" else "$dk dk"
}

/** Puanı tek ondalıkla yazar; 10'dan büyükse 100'lük ölçek sayılıp 10'a bölünür. */
internal fun puanBicimle(p: String): String {
    // Accepts a comma decimal. "7,4" gives "7.4" and "85" is scaled down to "8.5"; non-numeric,
    // zero or negative input gives an empty string. Locale.US keeps the dot.
    val d = p.replace(',', '.').toDoubleOrNull() ?: return ""
    if (d <= 0.0) return ""
    return String.format(Locale.US, "%.1f", if (d > 10.0) d / 10 else d)
}

/**
 * Profili yükler; sunucuya ulaşılamazsa önbellekteki son listeyle döner.
 */
fun icerikYukle(p: IptvProfil, klasor: File, zorla: Boolean, tazelikSaat: Int = 24): IptvIcerik {
    // Returns content for either profile type. When a cache file serves as the fallback for a
    // failed download, uyari is set and passed on in the result.
    klasor.mkdirs()
    var uyari: String? = null

    // A cache file is fresh when it is non-empty and modified within tazelikSaat hours; 24 hours
    // is 86,400,000 ms.
    fun taze(f: File) = f.isFile && f.length() > 0 &&
        (System.currentTimeMillis() - f.lastModified()) < tazelikSaat * 3600_000L

    // Unless zorla is set, a fresh cache is returned without any network call. Otherwise the
    // source is fetched and the cache rewritten; on failure an existing cache file, even a stale
    // one, is returned with a warning, and without one the error is rethrown.
    fun onbellekli(ad: String, getir: () -> String): String {
        val f = File(klasor, ad)
        if (!zorla && taze(f)) return f.readText()
        return try {
            getir().also { f.writeText(it) }
        } catch (e: Exception) {
            if (!f.isFile) throw e
            uyari = "Sunucuya ulaşılamadı, kayıtlı liste gösteriliyor (${e.message})"
            f.readText()
        }
    }

    return when (p.tur) {
        ProfilTuru.M3U -> {
            // Quotes around a pasted address are stripped. Local files are read directly and never
            // cached.
            val kaynak = p.adres.trim().removeSurrounding("\"")
            val metin = if (httpMi(kaynak))
                onbellekli("liste.m3u") { metinIndir(kaynak, p.ua) }
            else {
                val f = File(kaynak)
                if (!f.isFile) throw IptvHata("Dosya bulunamadı: $kaynak")
                f.readText()
            }
            val s = m3uAyristir(metin)
            // If nothing parsed and an http source does not start with #EXTM3U, the address is
            // taken as a single live stream named after the profile; otherwise an error is raised.
            if (s.kanallar.isEmpty() && s.filmler.isEmpty() && s.diziler.isEmpty()) {
                // Adres bir liste değil, doğrudan akış olabilir; tek kanal olarak döndür
                if (httpMi(kaynak) && !metin.trimStart().startsWith("#EXTM3U", true)) {
                    return IptvIcerik(listOf(Kanal(id = kaynak, ad = p.ad, adres = kaynak, grup = "")),
                        emptyList(), emptyList(), emptyList())
                }
                throw IptvHata("Listede kanal bulunamadı. Bu bir M3U listesi mi?")
            }
            // The profile's own EPG address comes first, then the playlist's header addresses,
            // without duplicates.
            val epg = (listOf(p.epgAdres).filter { it.isNotBlank() } + s.epgAdresleri).distinct()
            // Profilin UA'sını akışlara da yükle (seçenek olarak)
            val kanallar = s.kanallar.map { k ->
                if (p.userAgent.isNotBlank() && k.secenekler.none { "user-agent" in it })
                    k.copy(secenekler = k.secenekler + ":http-user-agent=${p.userAgent}") else k
            }
            IptvIcerik(kanallar, s.filmler, s.diziler, epg, uyari = uyari)
        }
        ProfilTuru.XTREAM -> {
            val x = XtreamIstemci(p.adres, p.kullanici, p.sifre, p.ua)
            val hesap = try {
                // A successful login stores the account fields in hesap.json, so later offline
                // starts can rebuild HesapBilgisi.
                x.giris().also {
                    File(klasor, "hesap.json").writeText(Json.yaz(mapOf("durum" to it.durum, "bitis" to it.bitis,
                        "aktif" to it.aktifBaglanti, "max" to it.maxBaglanti, "deneme" to it.deneme, "tz" to it.sunucuSaatDilimi)))
                }
            } catch (e: IptvHata) {
                // IptvHata is rethrown unchanged, so a refusal from the server never falls back to
                // the cache. Only other exceptions, such as network failures, reach the offline
                // branch.
                throw e
            } catch (e: Exception) {
                // Çevrimdışıysa önbellekteki hesap bilgisiyle devam
                val f = File(klasor, "hesap.json")
                if (!f.isFile) throw IptvHata("Sunucuya bağlanılamadı: ${e.message ?: e.javaClass.simpleName}")
                uyari = "Sunucuya ulaşılamadı, kayıtlı liste gösteriliyor"
                jMap(Json.oku(f.readText())).let { m ->
                    HesapBilgisi(str(m, "durum"), lng(m, "bitis"),
                        (lng(m, "aktif") ?: 0L).toInt(), (lng(m, "max") ?: 0L).toInt(), m["deneme"] == true, str(m, "tz"))
                }
            }
            // Live categories and streams are required: failures without a cache propagate. Films
            // and series are optional, and any failure there yields an empty list.
            val ck = XtreamIstemci.kategoriler(onbellekli("canli_kat.json") { x.ham("get_live_categories") })
            val kanallar = tekillestir(x.kanallariCoz(onbellekli("canli.json") { x.ham("get_live_streams") }, ck, p.canliBicim),
                { it.id }, { k, id -> k.copy(id = id) })
            val filmler = try {
                tekillestir(x.filmleriCoz(onbellekli("film.json") { x.ham("get_vod_streams") },
                    XtreamIstemci.kategoriler(onbellekli("film_kat.json") { x.ham("get_vod_categories") })),
                    { it.id }, { f, id -> f.copy(id = id) })
            } catch (e: Exception) {
                emptyList()
            }
            val diziler = try {
                tekillestir(x.dizileriCoz(onbellekli("dizi.json") { x.ham("get_series") },
                    XtreamIstemci.kategoriler(onbellekli("dizi_kat.json") { x.ham("get_series_categories") })),
                    { it.id }, { d, id -> d.copy(id = id) })
            } catch (e: Exception) {
                emptyList()
            }
            // The profile's EPG address is listed ahead of the one reported by the Xtream client.
            val epg = listOf(p.epgAdres).filter { it.isNotBlank() } + x.xmltvAdres()
            IptvIcerik(kanallar, filmler, diziler, epg, hesap, uyari)
        }
    }
}

/* ============================================================ */
/*  XMLTV                                                       */
/* ============================================================ */

/**
 * Kanal adını karşılaştırılabilir hale getirir.
 * "TR: TRT 1 HD FHD" → "trt1".
 */
fun adSadelestir(s: String): String {
    // Lowercases with Turkish rules and then maps six non-ASCII letters to ASCII ones.
    var t = s.lowercase(TRL)
    for ((k, v) in mapOf('\u0131' to 'i', '\u015f' to 's', '\u011f' to 'g', '\u00fc' to 'u', '\u00f6' to 'o', '\u00e7' to 'c')) t = t.replace(k, v)
    // Bracketed and parenthesised parts are removed.
    t = t.replace(Regex("\\[[^\\]]*\\]|\\([^)]*\\)"), " ")
    // A leading two- or three-letter prefix followed by ':', '|' or '-' is removed, so "tr: trt 1
    // hd fhd" becomes " trt 1 hd fhd".
    t = t.replace(Regex("^\\s*[a-z]{2,3}\\s*[:|-]\\s*"), " ")
    // Quality and backup words are removed as whole words, then only letters and digits are kept,
    // so the example ends as "trt1".
    t = t.replace(Regex("\\b(fhd|uhd|hd|sd|4k|hevc|h265|backup|yedek)\\b"), " ")
    return t.filter { it.isLetterOrDigit() }
}

/**
 * Binary search that depends on the list being sorted by start and free of overlaps, as
 * xmltvAyristir produces it. It returns the programme with bas <= simdi < bit, or null when simdi
 * falls in a gap.
 */
fun suankiProgram(liste: List<EpgProgram>, simdi: Long = Instant.now().epochSecond): EpgProgram? {
    // İkili arama — liste başlangıca göre sıralı
    var lo = 0; var hi = liste.size - 1
    while (lo <= hi) {
        // ushr halves the sum without going negative on overflow.
        val m = (lo + hi) ushr 1
        val p = liste[m]
        when {
            simdi < p.bas -> hi = m - 1
            simdi >= p.bit -> lo = m + 1
            else -> return p
        }
    }
    return null
}

/**
 * Linear scan returning the first programme that starts strictly after simdi.
 */
fun sonrakiProgram(liste: List<EpgProgram>, simdi: Long = Instant.now().epochSecond): EpgProgram? =
    liste.firstOrNull { it.bas > simdi }

/**
 * Parses "YYYYMMDDhhmm[ss] [±hhmm]" into epoch seconds. A time of 200000 with +0300 becomes 17:00
 * UTC; without a valid offset UTC is assumed, and bad numbers or invalid dates return null.
 */
fun xmltvZaman(s: String): Long? {
    val t = s.trim()
    if (t.length < 12) return null
    return try {
        val y = t.substring(0, 4).toInt(); val mo = t.substring(4, 6).toInt(); val d = t.substring(6, 8).toInt()
        val h = t.substring(8, 10).toInt(); val mi = t.substring(10, 12).toInt()
        // Seconds are optional. With only twelve digits, the offset is read from the rest of the
        // string starting after the fourteenth character.
        val sn = if (t.length >= 14 && t[12].isDigit()) t.substring(12, 14).toInt() else 0
        val ofs = t.substring(minOf(14, t.length)).trim()
        val off = if (ofs.length >= 5 && (ofs[0] == '+' || ofs[0] == '-')) {
            val isaret = if (ofs[0] == '-') -1 else 1
            ZoneOffset.ofTotalSeconds(isaret * (ofs.substring(1, 3).toInt() * 3600 + ofs.substring(3, 5).toInt() * 60))
        } else ZoneOffset.UTC
        LocalDateTime.of(y, mo, d, h, mi, sn).toEpochSecond(off)
    } catch (e: Exception) { null }
}

/**
 * XMLTV akışını StAX ile ayrıştırır; yalnız [alt, ust] penceresine düşen programlar tutulur.
 */
fun xmltvAyristir(
    akis: InputStream,
    istenenIdler: Set<String>? = null,
    istenenAdlar: Set<String>? = null,
    simdi: Long = Instant.now().epochSecond,
    geriGun: Int = 7,
    ileriGun: Int = 3,
): EpgVeri {
    // Streams with StAX, so large guides are never held in memory as a tree. DTD support and
    // external entities are switched off, and coalescing is requested where the factory allows it.
    val fab = XMLInputFactory.newInstance()
    // DTD ve dış varlıklar kapalı
    fab.setProperty("javax.xml.stream.supportDTD", false)
    fab.setProperty("javax.xml.stream.isSupportingExternalEntities", false)
    try {
        fab.setProperty("javax.xml.stream.isCoalescing", true)
    } catch (e: Exception) {
        // Desteklenmiyorsa yok say
    }
    // Passing through gzipIseAc lets a compressed .xml.gz guide be read directly.
    val r = fab.createXMLStreamReader(gzipIseAc(akis), "UTF-8")

    // Requested channel ids are compared in lowercase.
    val idKucuk = istenenIdler?.map { it.lowercase() }?.toHashSet()
    // Kanal kimliği → sadeleştirilmiş görünen adlar
    val adlar = HashMap<String, ArrayList<String>>()
    val programlar = HashMap<String, ArrayList<EpgProgram>>()
    // With the defaults, programmes overlapping the span from 7 days before now to 3 days after
    // now are kept.
    val alt = simdi - geriGun * 86400L
    val ust = simdi + ileriGun * 86400L

    var kanalId: String? = null
    var pKanal: String? = null; var pBas = 0L; var pBit = 0L
    var baslik: String? = null; var aciklama: String? = null; var arsiv = false
    var etiket = ""
    val metin = StringBuilder()

    while (r.hasNext()) {
        when (r.next()) {
            XMLStreamConstants.START_ELEMENT -> {
                // Each start tag clears the buffer, so the collected text belongs only to the
                // innermost element.
                etiket = r.localName; metin.setLength(0)
                when (etiket) {
                    "channel" -> kanalId = r.getAttributeValue(null, "id")
                    "programme" -> {
                        pKanal = r.getAttributeValue(null, "channel")
                        pBas = xmltvZaman(r.getAttributeValue(null, "start") ?: "") ?: 0L
                        pBit = xmltvZaman(r.getAttributeValue(null, "stop") ?: "") ?: 0L
                        baslik = null; aciklama = null
                        // A programme counts as archived when it has a catchup-id attribute.
                        arsiv = r.getAttributeValue(null, "catchup-id") != null
                    }
                }
            }
            XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA -> metin.append(r.text)
            XMLStreamConstants.END_ELEMENT -> {
                when (r.localName) {
                    "display-name" -> kanalId?.let { id -> adSadelestir(metin.toString()).takeIf { it.isNotEmpty() }?.let { adlar.getOrPut(id) { ArrayList(2) }.add(it) } }
                    "channel" -> kanalId = null
                    "title" -> if (pKanal != null && baslik == null) baslik = metin.toString().trim()
                    "desc" -> if (pKanal != null && aciklama == null) aciklama = metin.toString().trim()
                    "programme" -> {
                        val k = pKanal
                        // Keeps a programme only if it has a positive length and overlaps the
                        // window.
                        if (k != null && pBit > pBas && pBit >= alt && pBas <= ust)
                            programlar.getOrPut(k) { ArrayList() }.add(
                                EpgProgram(pBas, pBit, baslik ?: "", aciklama ?: "", arsiv))
                        pKanal = null
                    }
                }
                metin.setLength(0)
            }
        }
    }
    r.close()

    // İstenen kimlik ya da adlarla eşleşen kanalları belirle
    val tut = HashSet<String>()
    // With no filters every channel is kept. Otherwise a channel matches by lowercase id, by one
    // of its simplified display names, or by its simplified id.
    if (idKucuk == null && istenenAdlar == null) tut.addAll(programlar.keys)
    else for (id in programlar.keys) {
        if (idKucuk != null && id.lowercase() in idKucuk) { tut.add(id); continue }
        if (istenenAdlar != null) {
            val ks = adlar[id]
            if ((ks != null && ks.any { it in istenenAdlar }) || adSadelestir(id) in istenenAdlar) tut.add(id)
        }
    }

    // Builds an index from simplified name to channel id. When ids share a name, the one kept
    // depends on HashSet iteration order.
    val adlariIndeksle = HashMap<String, String>()
    for (id in tut) {
        // Her adı ilk eşleşen kimliğe bağla
        val ilk = adlar[id].orEmpty()
        for (ad in ilk) adlariIndeksle.putIfAbsent(ad, id)
        adlariIndeksle.putIfAbsent(adSadelestir(id), id)
    }
    val tutulan = tut
    // Sırala ve çakışanları kırp
    val sonuc = HashMap<String, List<EpgProgram>>(tutulan.size * 2)
    for (id in tutulan) {
        val l = programlar[id] ?: continue
        // Sorts by start, then drops a programme that starts together with the previous kept one
        // and cuts the previous one short at an overlap. 20:00–21:00 followed by 20:30–21:30 turns
        // the first into 20:00–20:30.
        l.sortBy { it.bas }
        val temiz = ArrayList<EpgProgram>(l.size)
        for (p in l) {
            if (temiz.isNotEmpty() && p.bas < temiz.last().bit && p.bas <= temiz.last().bas) continue
            val son = temiz.lastOrNull()
            if (son != null && p.bas < son.bit) temiz[temiz.size - 1] = son.copy(bit = p.bas)
            temiz.add(p)
        }
        sonuc[id] = temiz
    }
    return EpgVeri(sonuc, adlariIndeksle)
}

/** EPG'leri yükler, gerekirse önbelleğe indirir, (kanal, program) eşleyecek veriyi döndürür. */
fun epgYukle(
    adresler: List<String>,
    klasor: File,
    kanallar: List<Kanal>,
    ua: String,
    zorla: Boolean,
    tazelikSaat: Int = 12,
): EpgVeri {
    // Empty data is returned at once when there are no sources or no channels.
    if (adresler.isEmpty() || kanallar.isEmpty()) return EpgVeri.BOS
    val idler = kanallar.mapNotNull { it.epgId.takeIf { s -> s.isNotBlank() } }.toHashSet()
    // Channel names are simplified the same way as display names, so "TR: TRT 1 HD" can match a
    // guide's "TRT 1".
    val adlar = kanallar.map { adSadelestir(it.ad) }.filter { it.isNotEmpty() }.toHashSet()

    val tum = HashMap<String, List<EpgProgram>>()
    val tumAdlar = HashMap<String, String>()
    var son: Exception? = null
    adresler.forEachIndexed { i, adres ->
        try {
            val f = if (httpMi(adres)) {
                // The cache file is named by the source's position in the list, not by its
                // address.
                val ff = File(klasor, "epg_$i.xml")
                val taze = ff.isFile && ff.length() > 0 &&
                    (System.currentTimeMillis() - ff.lastModified()) < tazelikSaat * 3600_000L
                // A failed download is ignored if an older file exists, even a stale one.
                if (zorla || !taze) {
                    try {
                        dosyayaIndir(adres, ff, ua)
                    } catch (e: Exception) {
                        if (!ff.isFile) throw e
                    }
                }
                ff
            } else File(adres.trim().removeSurrounding("\""))
            if (f.isFile) f.inputStream().use { ins ->
                val v = xmltvAyristir(ins, istenenIdler = idler, istenenAdlar = adlar)
                // Earlier sources win: a channel id already filled is not replaced by a later
                // source.
                v.programlar.forEach { (id, l) -> tum.putIfAbsent(id, l) }
                // For each channel this source resolves to an id, its simplified name is mapped to
                // that id, again keeping the first source's answer.
                kanallar.forEach { k -> v.kanalKimligi(k)?.let { id -> tumAdlar.putIfAbsent(adSadelestir(k.ad), id) } }
            }
        } catch (e: Exception) {
            son = e
        }
    }
    // Throws only when no source produced any programme; partial failures are silent.
    if (tum.isEmpty()) son?.let { throw IptvHata("Yayın akışı alınamadı: ${it.message}") }
    return EpgVeri(tum, tumAdlar)
}

/* ============================================================ */
/*  Arşiv (catch-up)                                            */
/* ============================================================ */

private fun arsivAdresiSablon(p: EpgProgram, simdi: Long, sure: Long, s: String): String {
    // Start and end dates are split into fields in UTC, not in local time.
    val bas = LocalDateTime.ofInstant(Instant.ofEpochSecond(p.bas), ZoneOffset.UTC)
    val bit = LocalDateTime.ofInstant(Instant.ofEpochSecond(p.bit), ZoneOffset.UTC)
    var t = s
    // Fills both "{name}" and "${name}" forms. With bas 1000 and sure 3600,
    // "?s={utc}&d={duration}" becomes "?s=1000&d=3600"; {offset} is the number of seconds since
    // the start.
    fun r(ad: String, v: String) { t = t.replace("{$ad}", v).replace("\${$ad}", v) }
    r("utc", p.bas.toString()); r("start", p.bas.toString()); r("timestamp", p.bas.toString())
    r("utcend", p.bit.toString()); r("end", p.bit.toString())
    r("lutc", simdi.toString()); r("now", simdi.toString())
    r("duration", sure.toString()); r("offset", (simdi - p.bas).toString())
    r("Y", "%04d".format(bas.year)); r("m", "%02d".format(bas.monthValue))
    r("d", "%02d".format(bas.dayOfMonth)); r("H", "%02d".format(bas.hour))
    r("M", "%02d".format(bas.minute)); r("S", "%02d".format(bas.second))
    r("Ye", "%04d".format(bit.year)); r("me", "%02d".format(bit.monthValue))
    r("de", "%02d".format(bit.dayOfMonth)); r("He", "%02d".format(bit.hour))
    r("Me", "%02d".format(bit.minute)); r("Se", "%02d".format(bit.second))
    return t
}

/** Programın arşiv akışı adresini döndürür; arşivde değilse null. */
fun arsivAdresi(k: Kanal, p: EpgProgram, xtream: XtreamIstemci?, saatDilimi: String, simdi: Long = Instant.now().epochSecond): String? {
    // Returns null without an archive, for a programme that has not started, or for one older than
    // the archive days plus one hour; with 7 days that is 608,400 seconds.
    val a = k.arsiv ?: return null
    if (p.bas >= simdi) return null  // henüz başlamamış
    if (simdi - p.bas > a.gun * 86400L + 3600) return null  // arşiv penceresinin dışında
    // The length is at least 60 seconds, so a programme with an end at or before its start still
    // gets a usable duration.
    val sure = maxOf(p.bit - p.bas, 60L)
    if (a.tur == "xtream") {
        val sid = k.streamId ?: return null
        // Minutes are rounded up, so 3601 seconds become 61.
        return xtream?.arsivAdres(sid, p.bas, ((sure + 59) / 60).toInt(), saatDilimi)
    }
    return when (a.tur.lowercase()) {
        "append" -> k.adres + arsivAdresiSablon(p, simdi, sure, a.kaynak)
        "timeshift", "shift" -> {
            // Appends utc and lutc as query parameters, using '&' when the address already has a
            // query.
            val ayrac = if ('?' in k.adres) "&" else "?"
            k.adres + ayrac + "utc=${p.bas}&lutc=$simdi"
        }
        "flussonic", "fs", "flussonic-hls", "flussonic-ts" -> {
            // Flussonic arşivi: .../<ad>-<bas>-<süre>.m3u8, mpegts için .../timeshift_abs-<bas>.ts;
            // sorgu dizgesi sona eklenir.
            val yol = k.adres.substringBefore('?')
            // With bas 1000 and sure 3600, "…/ch/index.m3u8?t=x" becomes
            // "…/ch/index-1000-3600.m3u8?t=x" and "…/ch/mpegts" becomes
            // "…/ch/timeshift_abs-1000.ts". Any other last segment is taken as the channel base:
            // "…/ch" becomes "…/ch/index-1000-3600.m3u8".
            val sorgu = k.adres.substringAfter('?', "").let { if (it.isEmpty()) "" else "?$it" }
            val kok = yol.substringBeforeLast('/')
            val son = yol.substringAfterLast('/')
            when {
                son.endsWith(".m3u8") -> {
                    val onek = son.substringBefore('.')
                    // Playlist names other than mono, index and video fall back to index.
                    val ad = when (onek) { "mono", "index", "video" -> onek; else -> "index" }
                    "$kok/$ad-${p.bas}-$sure.m3u8$sorgu"
                }
                son == "mpegts" -> "$kok/timeshift_abs-${p.bas}.ts$sorgu"
                else -> "$yol/index-${p.bas}-$sure.m3u8$sorgu"
            }
        }
        else -> {
            // A catchup-source template is filled in and used as it is when it is an http(s)
            // address; otherwise it is appended to the channel address. Without a template, the
            // utc and lutc query form is used.
            when {
                // Kaynak şablonu verilmişse onu kullan; göreliyse kanal adresine ekle
                a.kaynak.isNotBlank() ->
                    arsivAdresiSablon(p, simdi, sure, a.kaynak).let { if (httpMi(it)) it else k.adres + it }
                else -> {
                    val ayrac = if ('?' in k.adres) "&" else "?"
                    k.adres + ayrac + "utc=${p.bas}&lutc=$simdi"
                }
            }
        }
    }
}
