/*
 * Client of the account service, which stands on the backup server's address. Only the call the
 * restore dialog makes stands here: yedekIcinGiris signs in with the account's e-mail and password
 * and returns the backup-server token of the shop the account is linked to. Failures surface as
 * YedekHatasi with the server's message.
 */
package dorlelin.yedek

import dorlelin.Json
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** Ay Pro hesabı servisi. */
object HesapApi {
    private val http: HttpClient by lazy { HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build() }

    /** Hesabın e-postası ve şifresiyle giriş; hesabın bağlı olduğu dükkanın yedek sunucusu anahtarını döner. */
    fun yedekIcinGiris(eposta: String, sifre: String): String {
        val govde = "{\"eposta\":" + Json.yaz(eposta.trim().lowercase()) + ",\"sifre\":" + Json.yaz(sifre) + "}"
        val istek = HttpRequest.newBuilder(URI.create(YedekSunucu.adres.trimEnd('/') + "/hesap/yedek-giris"))
            .timeout(Duration.ofSeconds(30)).header("User-Agent", "DorleLinPortal/2.2.2")
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(govde)).build()
        val c = try { http.send(istek, HttpResponse.BodyHandlers.ofString()) }
            catch (e: IOException) { throw YedekHatasi("Sunucuya ulaşılamadı. İnternet bağlantısını kontrol edin.") }
        if (c.statusCode() != 200) throw YedekHatasi(Json.metin(c.body(), "hata") ?: "Sunucu hatası (${c.statusCode()})")
        return Json.metin(c.body(), "anahtar") ?: throw YedekHatasi("Sunucudan beklenmeyen cevap geldi.")
    }
}
