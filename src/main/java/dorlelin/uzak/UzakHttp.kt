/*
 * Builds and sends blocking HTTP requests to the remote desktop server, whose base address comes
 * from YedekSunucu.adres. istek attaches the headers, picks GET or POST, waits for the reply and
 * wraps the status, raw body and a header lookup in Cevap. hataMetni turns a failed Cevap into
 * readable text, and json builds small request bodies.
 */
package dorlelin.uzak

import dorlelin.Json
import dorlelin.yedek.YedekSunucu
import java.net.ProxySelector
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** Uzak masaüstü sunucusuna (yedek sunucusuyla AYNI kaynak) HTTP çağrıları. */
object UzakHttp {

    /**
     * The client is created on first use and then shared by every request; redirects are never
     * followed, so a 3xx status comes back to the caller as is.
     */
    val http: HttpClient by lazy {
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .proxy(ProxySelector.getDefault())
            .followRedirects(HttpClient.Redirect.NEVER)
            .build()
    }

    /**
     * The trailing slash is trimmed, so a base ending in "/" plus "/uzak/cevrimici" gives a single
     * slash; yol must start with "/".
     */
    fun adres(yol: String): URI =
        URI.create(YedekSunucu.adres.trimEnd('/') + yol)

    /**
     * baslik returns the first value of the named header, or null if it is absent.
     */
    class Cevap(val kod: Int, val govde: ByteArray, val baslik: (String) -> String?) {
        val metin: String get() = String(govde, Charsets.UTF_8)
    }

    /**
     * Senkron istek. [jeton] → `X-Uzak`; [bearer] → `Authorization: Bearer`;
     * [ekBaslik] → özel başlıklar.
     */
    fun istek(
        metot: String, yol: String, govde: ByteArray? = null,
        jeton: String? = null, bearer: String? = null,
        ekBaslik: Map<String, String>? = emptyMap(),
        saniye: Long = 30,
    ): Cevap {
        // The JSON Content-Type header is sent on every request, GET included.
        val b = HttpRequest.newBuilder(adres(yol))
            .timeout(Duration.ofSeconds(saniye))
            .header("User-Agent", "DorleLinPortal/2.2.2")
            .header("Content-Type", "application/json")
        if (jeton != null) b.header("X-Uzak", jeton)
        if (bearer != null) b.header("Authorization", "Bearer $bearer")
        // Extra headers are added after the built-in ones; header() appends values rather than
        // replacing them.
        ekBaslik?.forEach { (k, v) -> b.header(k, v) }
        // Every method other than "GET" is sent as POST.
        when (metot) {
            "GET" -> b.GET()
            else -> {
                // A null body is sent as an empty POST.
                val boy = govde ?: ByteArray(0)
                b.POST(HttpRequest.BodyPublishers.ofByteArray(boy))
            }
        }
        // Blocks the calling thread until the reply arrives or saniye runs out; an error status is
        // returned in Cevap and does not throw.
        val cevap = http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray())
        return Cevap(cevap.statusCode(), cevap.body()) { ad ->
            cevap.headers().firstValue(ad).orElse(null)
        }
    }

    /** {"hata":"..."} gövdesinden veya durum koduna göre insan-okur hata metni. */
    fun hataMetni(c: Cevap): String {
        val govde = c.metin
        // Takes the first "hata" string value, so a body of {"hata":"Kod yok"} gives "Kod yok",
        // and any other body with status 500 gives "Sunucu hatası (500)".
        val esles = Regex("\"hata\"\\s*:\\s*\"([^\"]*)\"").find(govde)
        return esles?.groupValues?.get(1) ?: "Sunucu hatası (${c.kod})"
    }

    /** Küçük bir JSON gövdesini basitçe kurar (değerler Json.yaz ile yazılır). */
    fun json(vararg cift: Pair<String, String>): ByteArray =
        cift.joinToString(",", "{", "}") { (k, v) -> "\"$k\":${Json.yaz(v)}" }
            .toByteArray(Charsets.UTF_8)
}
