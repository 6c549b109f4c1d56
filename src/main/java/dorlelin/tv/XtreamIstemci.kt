/*
 * Wraps an Xtream Codes style player_api.php server: it normalises the server address once into
 * taban, sends authenticated queries through api or ham, and builds stream, VOD, episode, XMLTV
 * and timeshift addresses from the same base and credentials. Category JSON is turned into an
 * id→name map by the companion, which the kanallariCoz, filmleriCoz and dizileriCoz parsers then
 * use to attach names to raw list JSON the caller has already fetched. Detail, login and EPG calls
 * go through api, which parses the body and turns unparsable replies into IptvHata.
 */
package dorlelin.tv

import dorlelin.Json
import dorlelin.jList
import dorlelin.jMap
import dorlelin.lng
import dorlelin.str
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64

/** Xtream Codes istemcisi (player_api.php). */
class XtreamIstemci(
    sunucu: String,
    val kullanici: String,
    val sifre: String,
    val ua: String = "VLC/3.0.24 LibVLC/3.0.24",
) {
    val taban: String = run {
        var s = sunucu.trim().trimEnd('/')
            .removeSuffix("/player_api.php")
            .removeSuffix("/get.php")
            .trimEnd('/')
        // A scheme is added only when httpMi rejects the text, so a base that already starts with
        // a scheme is kept as is.
        if (!httpMi(s)) s = "http://" + s
        s
    }

    /**
     * With a null action the request is the bare credential query used for login, and ek is
     * appended verbatim, so callers must start it with "&".
     */
    private fun api(eylem: String?, ek: String = ""): Any? {
        val url = buildString {
            append(taban).append("/player_api.php?username=")
                .append(kullanici.kodla()).append("&password=").append(sifre.kodla())
            if (eylem != null) append("&action=").append(eylem)
            append(ek)
        }
        // An empty or whitespace-only body yields null rather than an error, leaving callers to
        // see an empty map after jMap.
        val govde = metinIndir(url, ua).trim()
        if (govde.isEmpty()) return null
        return try {
            Json.oku(govde)
        } catch (e: Exception) {
            // Any parse failure is replaced by one user-facing IptvHata, and the original
            // exception is not attached.
            throw IptvHata("Sunucudan beklenmeyen yanıt geldi (Xtream değil mi?)")
        }
    }

    /** Ayıklanmamış ham yanıt. */
    fun ham(eylem: String, ek: String = ""): String =
        metinIndir(
            "$taban/player_api.php?username=${kullanici.kodla()}" +
                "&password=${sifre.kodla()}&action=$eylem$ek",
            ua,
        )

    /** Girişi doğrular. `auth` 0 ise kimlik bilgileri yanlıştır: hata. */
    fun giris(): HesapBilgisi {
        // The login check is the action-less api call, whose root must hold user_info.
        val kok = jMap(api(null))
        val u = jMap(kok["user_info"])
        if (u.isEmpty()) {
            throw IptvHata("Giriş yapılamadı: sunucu kullanıcı bilgisi döndürmedi.")
        }
        // Only an explicit auth of 0 rejects the login, so a reply with no auth field passes.
        val auth = u.lng("auth")
        if (auth == 0L) {
            throw IptvHata("Giriş reddedildi: kullanıcı adı ya da şifre yanlış.")
        }
        val s = jMap(kok["server_info"])
        // Missing fields get defaults: blank status becomes "Active", an exp_date of 0 or absent
        // becomes null, and connection counts fall back to 0.
        return HesapBilgisi(
            durum = u.str("status").ifBlank { "Active" },
            bitis = u.lng("exp_date")?.takeIf { bitis -> bitis > 0 },
            aktifBaglanti = u.lng("active_cons")?.toInt() ?: 0,
            maxBaglanti = u.lng("max_connections")?.toInt() ?: 0,
            deneme = u.lng("is_trial") == 1L,
            sunucuSaatDilimi = s.str("timezone"),
        )
    }

    /** Canlı yayın adresi. [bicim]: m3u8 / ts. */
    fun canliAdres(streamId: Long, bicim: String): String =
        "$taban/live/$kullanici/$sifre/$streamId.${if (bicim == "m3u8") "m3u8" else "ts"}"

    /**
     * A blank extension falls back to mp4, so filmAdres(7, "") ends in "/7.mp4".
     */
    fun filmAdres(streamId: Long, uzanti: String): String =
        "$taban/movie/$kullanici/$sifre/$streamId.${uzanti.ifBlank { "mp4" }}"

    fun bolumAdres(id: String, uzanti: String): String =
        "$taban/series/$kullanici/$sifre/$id.${uzanti.ifBlank { "mp4" }}"

    /** Kanal başlıklarının XMLTV kaynağı. */
    fun xmltvAdres(): String =
        "$taban/xmltv.php?username=${kullanici.kodla()}&password=${sifre.kodla()}"

    /** Catchup başlangıcını verilen saat dilimine göre kurar. */
    fun arsivAdres(streamId: Long, bas: Long, sureDk: Int, saatDilimi: String): String {
        // A blank or unparsable zone id falls back to the system zone instead of failing.
        val bolge = try {
            if (saatDilimi.isBlank()) ZoneId.systemDefault() else ZoneId.of(saatDilimi)
        } catch (e: Exception) {
            ZoneId.systemDefault()
        }
        // The start is epoch seconds formatted in that zone, so 0 in UTC gives "1970-01-01:00-00".
        val saat = LocalDateTime.ofInstant(Instant.ofEpochSecond(bas), bolge)
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm"))
        // The path order is duration in minutes, then start time, then stream id with a .ts
        // suffix.
        return "$taban/timeshift/$kullanici/$sifre/$sureDk/$saat/$streamId.ts"
    }

    /** Kanal listesi (bileşik id, catchup bilgisi). */
    fun kanallariCoz(json: String, kategoriler: Map<String, String>, bicim: String): List<Kanal> =
        jList(Json.oku(json)).map { jMap(it) }.mapNotNull { o ->
            val m = o.lng("stream_id") ?: return@mapNotNull null
            // An archived channel gets at least one day, so tv_archive 1 with a missing or 0
            // duration gives 1. Any other tv_archive value gives 0, which leaves arsiv null.
            val arsivGun = if (o.lng("tv_archive") == 1L)
                (o.lng("tv_archive_duration")?.toInt() ?: 0).coerceAtLeast(1)
            else 0
            // Entries without stream_id are dropped earlier. The "x:", "xf:", "xs:" and "xe:"
            // prefixes keep channel, film, series and episode ids distinct even when the numbers
            // match.
            Kanal(
                id = "x:$m",
                ad = o.str("name").trim(),
                adres = canliAdres(m, bicim),
                grup = kategoriler[o.str("category_id")].orEmpty(),
                logo = o.str("stream_icon"),
                epgId = o.str("epg_channel_id"),
                numara = o.lng("num")?.toInt() ?: 0,
                arsiv = if (arsivGun > 0) Arsiv(arsivGun, "xtream") else null,
                streamId = m,
            )
        }

    fun filmleriCoz(json: String, kategoriler: Map<String, String>): List<Film> =
        jList(Json.oku(json)).map { jMap(it) }.mapNotNull { o ->
            val m = o.lng("stream_id") ?: return@mapNotNull null
            // The resolved extension is used both in the URL and in uzanti, so both always agree.
            val uz = o.str("container_extension").ifBlank { "mp4" }
            val ad = o.str("name").trim()
            // When year is blank, the year is taken from the first YIL match in the title, or left
            // empty.
            Film(
                id = "xf:$m",
                ad = ad,
                kategori = kategoriler[o.str("category_id")].orEmpty(),
                poster = o.str("stream_icon"),
                puan = puanBicimle(o.str("rating")),
                yil = o.str("year").ifBlank { YIL.find(ad)?.value ?: "" },
                adres = filmAdres(m, uz),
                streamId = m,
                uzanti = uz,
                eklenme = o.lng("added") ?: 0,
            )
        }

    fun dizileriCoz(json: String, kategoriler: Map<String, String>): List<Dizi> =
        jList(Json.oku(json)).map { jMap(it) }.mapNotNull { o ->
            val m = o.lng("series_id") ?: return@mapNotNull null
            // The date may come as releaseDate or release_date, and only the first four characters
            // are kept, so "2019-05-01" becomes "2019".
            Dizi(
                id = "xs:$m",
                ad = o.str("name").trim(),
                kategori = kategoriler[o.str("category_id")].orEmpty(),
                poster = o.str("cover"),
                puan = puanBicimle(o.str("rating")),
                yil = o.str("releaseDate").ifBlank { o.str("release_date") }.take(4),
                aciklama = o.str("plot"),
                seriesId = m,
            )
        }

    fun filmDetay(streamId: Long): FilmDetay {
        val kok = jMap(api("get_vod_info", "&vod_id=$streamId"))
        val i = jMap(kok["info"])
        val md = jMap(kok["movie_data"])
        // Each key is tried in info and then in movie_data before moving to the next key, so an
        // earlier key in movie_data beats a later key in info.
        fun ikisinde(vararg anahtarlar: String): String = anahtarlar
            .firstNotNullOfOrNull { a -> i.str(a).takeIf { v -> v.isNotBlank() } ?: md.str(a).takeIf { v -> v.isNotBlank() } }
            .orEmpty()

        // A textual duration wins. Otherwise duration_secs is converted by sureMetni, and an empty
        // string is used when both are missing.
        val sureHam = ikisinde("duration").ifBlank {
            (i.lng("duration_secs") ?: md.lng("duration_secs"))
                ?.let { s -> sureMetni(s).orEmpty() } ?: ""
        }
        // A year found by YIL anywhere in the date text is preferred. Otherwise its first four
        // characters are used.
        val tarih = ikisinde("releasedate", "releaseDate", "release_date", "year")
        // If no text poster is found, poster_path is read through ilkAdres, which also accepts
        // lists.
        return FilmDetay(
            aciklama = ikisinde("plot", "description", "overview", "storyline", "synopsis"),
            tur = ikisinde("genre", "genres"),
            yonetmen = ikisinde("director", "directors"),
            oyuncular = ikisinde("cast", "actors", "actor"),
            sure = sureHam,
            puan = puanBicimle(ikisinde("rating", "rating_5based", "tmdb_rating")),
            yil = YIL.find(tarih)?.value ?: tarih.take(4),
            ulke = ikisinde("country", "countries", "origin"),
            fragman = ikisinde("youtube_trailer", "trailer"),
            kapak = ikisinde("movie_image", "cover_big", "cover")
                .ifBlank { ilkAdres(i, md, "poster_path") },
            arkaplan = ilkAdres(i, md, "backdrop_path", "backdrop"),
        )
    }

    /** `episodes` hem harita hem liste olarak gelebilir; ikisini de tarar. */
    fun diziDetay(seriesId: Long): DiziDetay {
        val kok = jMap(api("get_series_info", "&series_id=$seriesId"))
        val i = jMap(kok["info"])
        // A map of episodes is keyed by season, and those keys are used as season numbers. A list,
        // flat or nested, carries no season key and yields null.
        val ham = kok["episodes"]
        val bolumler = when (ham) {
            is Map<*, *> -> ham.entries.flatMap { (s, l) ->
                jList(l).map { s.toString().toIntOrNull() to jMap(it) }
            }
            is List<*> -> ham.flatMap { e ->
                if (e is List<*>) e.map { null to jMap(it) }
                else listOf(null to jMap(e))
            }
            else -> emptyList<Pair<Int?, Map<String, Any?>>>()
        }.mapNotNull { (sezonAnahtari, o) ->
            val id = o.str("id")
            // Episodes without an id are skipped, since the id builds both the entry id and the
            // stream address.
            if (id.isBlank()) return@mapNotNull null
            val bi = jMap(o["info"])
            // The season comes from the episode's own field, then the map key, then 1. Episodes
            // are then sorted by season and by number.
            Bolum(
                id = "xe:$id",
                sezon = o.lng("season")?.toInt() ?: sezonAnahtari ?: 1,
                no = o.lng("episode_num")?.toInt() ?: 0,
                ad = o.str("title").trim(),
                adres = bolumAdres(id, o.str("container_extension")),
                sure = bi.str("duration"),
                aciklama = bi.str("plot"),
                resim = bi.str("movie_image"),
            )
        }.sortedWith(compareBy({ it.sezon }, { it.no }))
        return DiziDetay(
            aciklama = i.str("plot"),
            tur = i.str("genre"),
            oyuncular = i.str("cast"),
            bolumler = bolumler,
        )
    }

    /** Şu an + sıradakiler. Dikkat: ad ve açıklama Base64 gelir. */
    fun kisaEpg(streamId: Long, adet: Int = 20): List<EpgProgram> =
        jList(jMap(api("get_short_epg", "&stream_id=$streamId&limit=$adet"))["epg_listings"])
            .map { jMap(it) }.mapNotNull { o ->
                val bas = o.lng("start_timestamp") ?: return@mapNotNull null
                // stop_timestamp is preferred over end_timestamp, and listings lacking a start or
                // both ends are dropped.
                val bit = o.lng("stop_timestamp") ?: o.lng("end_timestamp") ?: return@mapNotNull null
                // Title and description are decoded through b64, and the result is ordered by
                // start time.
                EpgProgram(
                    bas = bas,
                    bit = bit,
                    baslik = b64(o.str("title")),
                    aciklama = b64(o.str("description")),
                    arsivVar = o.lng("has_archive") == 1L,
                )
            }.sortedBy { it.bas }

    /** Base64 metni çözmeye çalışır; değilse olduğu gibi döner. */
    private fun b64(s: String): String = try {
        // Surrounding whitespace is trimmed before decoding. Any decoding error returns the input
        // unchanged.
        String(Base64.getDecoder().decode(s.trim()), Charsets.UTF_8)
    } catch (e: Exception) {
        s
    }

    /** Değer liste ya da metin olabilir; ilk dolu metni döndürür. */
    private fun ilkAdres(i: Map<String, Any?>, md: Map<String, Any?>, vararg anahtarlar: String): String {
        for (a in anahtarlar) {
            // For each key, info is checked before movie_data, and a key missing from both is
            // skipped.
            val v = i[a] ?: md[a] ?: continue
            when (v) {
                is String -> if (v.isNotBlank()) return v
                is List<*> -> (v.firstOrNull { it is String && it.isNotBlank() } as? String)?.let { return it }
                else -> {}
            }
        }
        // An empty string means no key held a non-blank string or list entry.
        return ""
    }

    /**
     * Turns category-list JSON into the map the three list parsers take for naming.
     */
    companion object {
        /** category_name gösterimi için id→ad haritası. */
        fun kategoriler(json: String): Map<String, String> =
            jList(Json.oku(json)).map { jMap(it) }.associate {
                // With associate, a repeated category_id keeps its last name. A missing id or name
                // becomes whatever str returns for an absent key.
                it.str("category_id") to it.str("category_name")
            }
    }
}
