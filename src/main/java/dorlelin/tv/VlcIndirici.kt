/*
 * Downloads a zipped LibVLC build and installs it into VlcMotor.indirmeKlasoru. indir tries each
 * entry of ADRESLER in order. For each one it first asks ozetAl for a published SHA-256, then
 * streams the archive to a temporary zip while hashing it. It rejects the archive on a hash
 * mismatch, or, when no hash was found, on a non-HTTPS final address, and otherwise passes it to
 * ac. ac extracts into a sibling vlc.yeni folder, requires libvlc.dll, and only then replaces the
 * target folder.
 */
package dorlelin.tv

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.ProxySelector
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import java.util.Locale
import java.util.zip.ZipInputStream

/**
 * Oynatma motorunu (LibVLC) indirir ve kurar. İlk deneme videolan.org,
 * düşerse yedek adres kullanılır. Bütünlük iki yoldan korunur:
 * yayımlanmış SHA256 (varsa) ya da HTTPS.
 */
object VlcIndirici {

    /** Kurulumda atlanan paket klasörleri; oynatma için gerekmez. */
    private val ATLA = listOf(
        "sdk/", "skins/", "lua/http/",
        "plugins/gui/", "plugins/visualization/",
    )

    /**
     * SURUM is interpolated into every entry of ADRESLER, so changing it changes both the archive
     * and the checksum file that are requested.
     */
    const val SURUM = "3.0.24"
    const val YAKLASIK_MB = 80

    private val ADRESLER = listOf(
        "https://download.videolan.org/pub/videolan/vlc/$SURUM/win64/vlc-$SURUM-win64.zip",
        "https://vlc-ayna.example/indir/vlc-$SURUM-win64.zip",
    )

    /**
     * Built on first use and shared by ozetAl and indir; redirects are followed, so the final URI
     * read in indir can differ from the requested one.
     */
    private val http: HttpClient by lazy {
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(20))
            .proxy(ProxySelector.getDefault())
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()
    }

    /** Kaynaktan SHA256 al (varsa). Bulunamazsa null döner. */
    private fun ozetAl(adres: String): String? {
        // The two checksum conventions are tried in turn; any network or URI error just moves on
        // to the next, and null means neither produced a 64-hex-digit token.
        for (adres2 in listOf("$adres.sha256", "$adres?sha256")) {
            try {
                val c = http.send(
                    HttpRequest.newBuilder(URI(adres2)).timeout(Duration.ofSeconds(20)).GET().build(),
                    HttpResponse.BodyHandlers.ofString(),
                )
                if (c.statusCode() == 200) {
                    // Takes the first 64-hex-digit run anywhere in the body, so a line of the form
                    // "<hash>  file.zip" yields just the hash; lowercasing matches the form built
                    // in indir.
                    val m = Regex("\\b[0-9a-fA-F]{64}\\b").find(c.body())
                    if (m != null) return m.value.lowercase()
                }
            } catch (_: Exception) { /* yedeği dene */ }
        }
        return null
    }

    /**
     * İndirir ve kurar. İlerleme [ilerleme] (alınan, toplam, aşama-mesajı) ile bildirilir.
     * İlk çalışan kaynak kullanılır; sonuç 'vlc.yeni' üzerinde hazırlanıp
     * hedefe taşınır.
     */
    fun indir(ilerleme: (alinan: Long, toplam: Long, asama: String) -> Unit) {
        val hedef = VlcMotor.indirmeKlasoru
        val gecici = File(TvDepo.klasor, "vlc-indirme.zip")
        var sonHata: String? = null

        // Each address is a complete attempt; sonHata keeps only the latest failure reason, which
        // becomes the message of the exception thrown when every address fails.
        for (adres in ADRESLER) {
            try {
                val beklenen = ozetAl(adres)
                ilerleme(0, 0, "Oynatma motoru indiriliyor…")

                val c = http.send(
                    HttpRequest.newBuilder(URI(adres)).timeout(Duration.ofMinutes(20)).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream(),
                )
                if (c.statusCode() != 200) {
                    sonHata = "Sunucu yanıtı ${c.statusCode()}"
                    // The unread body stream is closed before trying the next address so the
                    // connection is not left open.
                    c.body().close()
                    continue
                }
                // Son (yönlendirme sonrası) adres
                val sonAdres = c.uri().toString()

                // toplam is 0 when the server sends no Content-Length, so the progress callback
                // can receive a total of 0.
                val toplam = c.headers().firstValueAsLong("content-length").orElse(0L)
                val md = MessageDigest.getInstance("SHA-256")

                // Writing and hashing share one loop, so the download is read only once.
                c.body().use { giris ->
                    FileOutputStream(gecici).use { cikis ->
                        val tampon = ByteArray(65536)
                        var inen = 0L
                        var son = 0L
                        while (true) {
                            val n = giris.read(tampon)
                            if (n < 0) break
                            cikis.write(tampon, 0, n)
                            md.update(tampon, 0, n)
                            inen += n
                            // The test is strictly greater, so with full 64 KiB reads the first
                            // report comes after the ninth read, at 589,824 bytes, not at exactly
                            // 524,288.
                            if (inen - son > 512 * 1024) {
                                son = inen
                                ilerleme(inen, toplam, "Oynatma motoru indiriliyor…")
                            }
                        }
                    }
                }

                // Two-digit lowercase hex per byte, the same form ozetAl returns, so a plain
                // string comparison suffices.
                val ozet = md.digest().joinToString("") { "%02x".format(it) }
                if (beklenen != null && beklenen != ozet) {
                    sonHata = "İndirilen dosya doğrulanamadı (bozuk ya da değiştirilmiş)"
                    gecici.delete(); continue
                }
                // SHA256 bulunamadıysa en azından HTTPS üzerinden gelmiş olmalı.
                if (beklenen == null && !sonAdres.startsWith("https://")) {
                    sonHata = "Güvenli olmayan bağlantı, doğrulama yapılamadı"
                    gecici.delete(); continue
                }

                // (1, 1) signals a complete download before extraction starts.
                ilerleme(1, 1, "Açılıyor…")
                ac(gecici, hedef)
                gecici.delete()
                return
            } catch (e: Exception) {
                // Any failure, including one thrown by ac, records a reason, removes the partial
                // zip and falls through to the next address.
                sonHata = e.message ?: e.javaClass.simpleName
                gecici.delete()
            }
        }
        throw IllegalStateException(sonHata ?: "İndirilemedi")
    }

    private fun ac(zip: File, hedef: File) {
        // vlc.yeni sits beside the target so the final rename stays in one parent directory; it is
        // wiped first so leftovers from an interrupted run do not mix in.
        val yeni = File(hedef.parentFile, "vlc.yeni")
        yeni.deleteRecursively()
        yeni.mkdirs()
        val kok = yeni.canonicalPath + File.separator

        ZipInputStream(zip.inputStream().buffered()).use { z ->
            while (true) {
                val g = z.nextEntry ?: break
                // "vlc-3.0.24/libvlc.dll" → "libvlc.dll"
                val ad = g.name.replace('\\', '/').substringAfter('/', "")
                if (ad.isBlank()) continue
                // ATLA prefixes are matched against the already stripped path.
                if (ATLA.any { ad.startsWith(it) }) continue

                val f = File(yeni, ad)
                // Zip-slip: canonicalPath'i okumak ".." ve sembolik link tuzaklarını yakalar.
                if (!f.canonicalPath.startsWith(kok)) continue

                if (g.isDirectory) { f.mkdirs(); continue }
                f.parentFile.mkdirs()
                FileOutputStream(f).use { z.copyTo(it) }
            }
        }

        // Checked before the target is touched, so an archive without libvlc.dll leaves any
        // existing install in place.
        if (!File(yeni, "libvlc.dll").isFile) {
            yeni.deleteRecursively()
            throw IllegalStateException("Pakette libvlc.dll yok")
        }
        // Eski sürüm varsa yerine koy
        hedef.deleteRecursively()
        // If the rename fails, the tree is copied over and the staging folder is removed.
        if (!yeni.renameTo(hedef)) {
            yeni.copyRecursively(hedef, overwrite = true)
            yeni.deleteRecursively()
        }
    }
}
