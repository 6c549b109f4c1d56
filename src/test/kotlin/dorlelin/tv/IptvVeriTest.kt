/*
 * Tests parsing of IPTV sources: an Xtream account loaded from a local fake `player_api.php`, M3U
 * playlists, XMLTV guides, and the building of catch-up archive addresses. Times in the guide and
 * archive tests come from `t`, which reads a local date-time as UTC epoch seconds. `EpgProgram`
 * start and end values are therefore plain UTC seconds, and the expected strings show how each
 * archive type formats them.
 */
package dorlelin.tv

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class IptvVeriTest {

    /** Küçük bir Xtream sunucusu: yalnız demo/demo girer. */
    private fun xtreamSunucusu(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Parses the raw query into a map without URL decoding. Any username or password other
        // than demo returns `auth: 0`, and the `action` parameter selects the canned reply.
        createContext("/player_api.php") { h ->
            val q = h.requestURI.rawQuery.split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
            val b64 = { s: String -> Base64.getEncoder().encodeToString(s.toByteArray()) }
            // A missing action is the login call, which returns account info and the server time
            // zone.
            val govde = if (q["username"] != "demo" || q["password"] != "demo") """{"user_info":{"auth":0}}""" else when (q["action"]) {
                null -> """{"user_info":{"auth":1,"status":"Active","exp_date":"1900000000","max_connections":"2"},"server_info":{"timezone":"Europe/Istanbul"}}"""
                "get_live_categories" -> """[{"category_id":"1","category_name":"TR | Ulusal"}]"""
                "get_live_streams" -> """[{"num":"7","name":"Haber","stream_id":"101","category_id":"1","epg_channel_id":"haber.tr","tv_archive":1,"tv_archive_duration":"3"}]"""
                "get_vod_categories" -> """[{"category_id":10,"category_name":"Aksiyon"}]"""
                "get_vod_streams" -> """[{"stream_id":201,"name":"Film (2021)","category_id":10,"rating":"74","container_extension":"mkv"}]"""
                "get_series_categories", "get_series" -> "[]"
                "get_vod_info" -> """{"info":{"description":"Konu","duration_secs":3725,"backdrop_path":["http://x/b.jpg"]},"movie_data":{"plot":"","cover":"http://x/a.jpg"}}"""
                "get_short_epg" -> """{"epg_listings":[{"title":"${b64("Ana Haber")}","description":"${b64("Gündem")}","start_timestamp":"100","end_timestamp":"200","has_archive":1}]}"""
                else -> "[]"
            }
            val b = govde.toByteArray()
            h.sendResponseHeaders(200, b.size.toLong()); h.responseBody.use { it.write(b) }
        }
        start()
    }

    @Test
    fun `Xtream girisi ve listeler icerige donusur, yanlis sifre reddedilir`() {
        val s = xtreamSunucusu()
        try {
            // The address has no scheme; the expected URLs show that http is used.
            val adres = "127.0.0.1:${s.address.port}/player_api.php"
            val klasor = Files.createTempDirectory("iptv").toFile()
            val ic = icerikYukle(IptvProfil("p", "Liste", ProfilTuru.XTREAM, adres, "demo", "demo"), klasor, zorla = true)
            val k = ic.kanallar.single()
            // The channel id is `x:` plus stream_id. The play URL is built as
            // live/user/password/id.ts, and tv_archive_duration 3 becomes a 3-day Xtream archive.
            assertEquals(Kanal("x:101", "Haber", "http://127.0.0.1:${s.address.port}/live/demo/demo/101.ts", "TR | Ulusal",
                epgId = "haber.tr", numara = 7, arsiv = Arsiv(3, "xtream"), streamId = 101), k)
            val f = ic.filmler.single()
            // The rating "74" becomes "7.4", and the year is taken from the parenthesised part of
            // the title.
            assertEquals("Aksiyon", f.kategori); assertEquals("7.4", f.puan); assertEquals("2021", f.yil)
            assertTrue(f.adres.endsWith("/movie/demo/demo/201.mkv")); assertEquals(201L, f.streamId)
            assertEquals("Europe/Istanbul", ic.hesap?.sunucuSaatDilimi)
            assertEquals(listOf("http://127.0.0.1:${s.address.port}/xmltv.php?username=demo&password=demo"), ic.epgAdresleri)

            val x = XtreamIstemci(adres, "demo", "demo")
            val d = x.filmDetay(201)
            // 3725 seconds is 62 minutes and 5 seconds, shown as "1 sa 2 dk". The description is
            // used when the plot is empty.
            assertEquals("Konu", d.aciklama); assertEquals("1 sa 2 dk", d.sure)
            // The backdrop is the first entry of the `backdrop_path` list.
            assertEquals("http://x/a.jpg", d.kapak); assertEquals("http://x/b.jpg", d.arkaplan)
            // Short-EPG titles and descriptions arrive base64-encoded and are decoded;
            // `has_archive` 1 becomes true.
            assertEquals(listOf(EpgProgram(100, 200, "Ana Haber", "Gündem", true)), x.kisaEpg(101))

            // A wrong password makes the server report `auth: 0`, and loading fails with an
            // `IptvHata` whose message says the login was refused.
            val e = assertThrows<IptvHata> { icerikYukle(IptvProfil("q", "L", ProfilTuru.XTREAM, adres, "demo", "yanlis"), klasor, zorla = true) }
            assertTrue("reddedildi" in e.message!!)
        } finally { s.stop(0) }
    }

    @Test
    fun `M3U kanallara, gruplara, filmlere ve dizi bolumlerine ayrilir`() {
        // The playlist covers a comma-separated `url-tvg`, `#EXTVLCOPT` lines, headers after `|`
        // in a URL, a quoted comma in `tvg-name`, `#EXTGRP`, a movie path and two episodes listed
        // out of order.
        val s = m3uAyristir("""
            #EXTM3U url-tvg="http://e/epg.xml,http://e/epg2.xml"
            #EXTINF:-1 tvg-id="a.tr" tvg-logo="http://l/a.png" group-title="Haber" tvg-chno="5",TR: A Haber
            #EXTVLCOPT:http-referrer=http://r/
            http://s/live/1.ts|User-Agent=Oyn&Referer=http://r2/
            #EXTINF:-1 tvg-name="B, Kanal"
            #EXTGRP:Spor
            http://s/live/2.m3u8
            #EXTINF:-1 group-title="Filmler",Bir Film
            http://s/movie/u/p/9.mkv
            #EXTINF:-1 group-title="Dizi",Dizi Adı S01E02
            http://s/d/2.mp4
            #EXTINF:-1 group-title="Dizi",Dizi Adı S01E01
            http://s/d/1.mp4
        """.trimIndent())
        assertEquals(listOf("http://e/epg.xml", "http://e/epg2.xml"), s.epgAdresleri)
        val (a, b) = s.kanallar
        assertEquals("TR: A Haber", a.ad); assertEquals("Haber", a.grup); assertEquals(5, a.numara); assertEquals("a.tr", a.epgId)
        assertEquals("http://s/live/1.ts", a.adres)
        // Options come from the VLC line first, then from the URL's pipe suffix: User-Agent
        // becomes `:http-user-agent` and Referer becomes `:http-referrer`. The suffix is removed
        // from the address.
        assertEquals(listOf(":http-referrer=http://r/", ":http-user-agent=Oyn", ":http-referrer=http://r2/"), a.secenekler)
        // With no title after the attributes, the name comes from `tvg-name`, commas included. A
        // missing `tvg-chno` gives 0.
        assertEquals("B, Kanal", b.ad); assertEquals("Spor", b.grup); assertEquals(0, b.numara); assertTrue(b.secenekler.isEmpty())
        assertEquals("mkv", s.filmler.single().uzanti); assertEquals("Filmler", s.filmler.single().kategori)
        val d = s.diziler.single()
        assertEquals("Dizi Adı", d.ad); assertEquals("Dizi", d.kategori)
        // Episodes are grouped by the name before S01Exx and sorted by episode number, so E01
        // comes first.
        assertEquals(listOf(1 to "http://s/d/1.mp4", 2 to "http://s/d/2.mp4"), d.bolumler.map { it.no to it.adres })
    }

    private fun t(s: String) = LocalDateTime.parse(s).toEpochSecond(ZoneOffset.UTC)

    @Test
    fun `XMLTV simdiki ve sonraki programi verir, cakismalar kirpilir, kanal adla eslesir`() {
        val xml = """<?xml version="1.0"?><tv>
            <channel id="trt1.tr"><display-name>TRT 1 HD</display-name></channel>
            <programme channel="trt1.tr" start="20240101200000 +0300" stop="20240101210000 +0300" catchup-id="1"><title>Haberler</title><desc>Gündem</desc></programme>
            <programme channel="trt1.tr" start="20240101203000 +0300" stop="20240101220000 +0300"><title>Dizi</title></programme>
            <programme channel="baska" start="20240101200000" stop="20240101210000"><title>X</title></programme>
            </tv>"""
        // 17:10 UTC is 20:10 in the guide's +0300 offset, inside the first programme.
        val simdi = t("2024-01-01T17:10:00")
        // No ids are requested, so the TRT 1 channel can only match by its simplified display
        // name.
        val v = xmltvAyristir(xml.byteInputStream(), istenenIdler = emptySet(), istenenAdlar = setOf(adSadelestir("TR: TRT 1")), simdi = simdi)
        val l = v.programlar(Kanal("k", "TR: TRT 1", "http://s", "", epgId = ""))
        // The second programme starts at 17:30 UTC, so the first is cut from 18:00 to 17:30. Its
        // `catchup-id` marks it as archived.
        assertEquals(listOf(EpgProgram(t("2024-01-01T17:00:00"), t("2024-01-01T17:30:00"), "Haberler", "Gündem", true),
            EpgProgram(t("2024-01-01T17:30:00"), t("2024-01-01T19:00:00"), "Dizi")), l)
        assertEquals("Haberler", suankiProgram(l, simdi)?.baslik)
        assertEquals("Dizi", sonrakiProgram(l, simdi)?.baslik)
        // The end time is exclusive: at exactly 19:00 no programme is current.
        assertNull(suankiProgram(l, t("2024-01-01T19:00:00")))
        // Programmes for the `baska` channel were not requested, so none are kept.
        assertTrue(v.programlar(Kanal("b", "Başka", "", "", epgId = "baska")).isEmpty())
    }

    @Test
    fun `arsiv adresleri turune gore kurulur, pencere disinda ya da gelecekte yoktur`() {
        val p = EpgProgram(t("2024-01-01T17:00:00"), t("2024-01-01T18:00:00"), "P")
        val simdi = t("2024-01-01T19:00:00")
        val x = XtreamIstemci("http://h:8080/", "u", "s")
        val xk = Kanal("x:1", "K", "http://h/live/u/s/1.ts", "", arsiv = Arsiv(1, "xtream"), streamId = 1)
        // Xtream timeshift takes the duration in minutes (60) and the start in the server's zone.
        // 17:00 UTC is 20:00 in Europe/Istanbul, written as 2024-01-01:20-00.
        assertEquals("http://h:8080/timeshift/u/s/60/2024-01-01:20-00/1.ts", arsivAdresi(xk, p, x, "Europe/Istanbul", simdi))
        // Two days after the start is outside the 1-day archive window, so no address is built.
        assertNull(arsivAdresi(xk, p, x, "Europe/Istanbul", p.bas + 2 * 86400))
        // A programme that starts after now has no archive address.
        assertNull(arsivAdresi(xk, p.copy(bas = simdi + 60), x, "", simdi))
        val fk = Kanal("f", "F", "http://f/ch/index.m3u8?token=a", "", arsiv = Arsiv(2, "flussonic"))
        // Flussonic puts the start epoch and the duration in seconds into the file name and keeps
        // the query string.
        assertEquals("http://f/ch/index-${p.bas}-3600.m3u8?token=a", arsivAdresi(fk, p, null, "", simdi))
        val sk = Kanal("s", "S", "http://s/1.ts", "", arsiv = Arsiv(7, "default", "http://s/tv/{Y}{m}{d}-{H}{M}.ts?d={duration}"))
        // A template fills {Y}{m}{d}-{H}{M} from the UTC start and {duration} with 3600 seconds.
        assertEquals("http://s/tv/20240101-1700.ts?d=3600", arsivAdresi(sk, p, null, "", simdi))
        // The shift type appends `utc` as the programme start and `lutc` as the current time to
        // the live URL.
        assertEquals("http://s/1.ts?utc=${p.bas}&lutc=$simdi", arsivAdresi(sk.copy(arsiv = Arsiv(7, "shift")), p, null, "", simdi))
    }
}
