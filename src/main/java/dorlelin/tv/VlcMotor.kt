/*
 * Locates a LibVLC installation (Windows DLLs, or the distribution's libvlc on Linux), loads it through JNA and keeps one libvlc instance for
 * the process. adaylar lists the downloaded folder first and then the usual Program Files
 * locations; gecerli filters them. yukle tries each candidate in order and publishes lib, ornek
 * and klasor together on success, or leaves a reason in hata. sertifikalariYaz exports the JVM's
 * trusted roots as PEM so the native TLS layer checks against the same roots.
 */
package dorlelin.tv

import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import java.io.File
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Oynatma motoru: VLC'nin kendi çekirdeği (libvlc).
 * Motor Windows'ta `.dll`, Linux'ta dağıtımın `libvlc.so.5` kitaplığı olarak aranır.
 */
object VlcMotor {

    /** Bulunan/indirilen motor klasörü (libvlc.dll + plugins burada). */
    @Volatile var klasor: File? = null
        /**
         * Only yukle assigns these fields; volatile lets other threads see the loaded state it
         * publishes.
         */
        private set

    @Volatile var lib: LibVlc? = null
        private set

    @Volatile var ornek: Pointer? = null
        private set

    /**
     * Stays empty until a load succeeds, and also when the version call fails.
     */
    var surum: String = ""
        private set

    var hata: String? = null
        private set

    /** Uygulamanın indirdiği motor için uygun klasör. */
    val indirmeKlasoru: File get() = File(TvDepo.klasor, "vlc")

    /**
     * A folder qualifies only when both DLLs and the plugins directory exist, so a partial install
     * is skipped.
     */
    private fun gecerli(d: File) =
        File(d, LIBVLC).isFile && File(d, LIBVLCCORE).isFile &&
                (File(d, "plugins").isDirectory || File(d, "vlc/plugins").isDirectory)

    /** Windows'ta .dll; Linux'ta Debian'ın libvlc5 paketindeki sürümlü .so dosyaları. */
    private val windows = System.getProperty("os.name").lowercase().contains("win")
    private val LIBVLC = if (windows) "libvlc.dll" else "libvlc.so.5"
    private val LIBVLCCORE = if (windows) "libvlccore.dll" else "libvlccore.so.9"

    /** Bulunabilecek motor klasörleri (öncelik sırasıyla). */
    fun adaylar(): List<File> {
        // The download folder comes first, so a copy installed by the app wins over a system VLC.
        val l = mutableListOf(indirmeKlasoru)
        for (d in listOf("ProgramW6432", "ProgramFiles")) {
            System.getenv(d)?.let { l += File(it, "VideoLAN/VLC") }
        }
        l += File("C:/Program Files/VideoLAN/VLC")
        // Linux: dağıtımın kitaplık klasörleri (/usr/lib/x86_64-linux-gnu, eklentiler vlc/plugins altında).
        if (!windows) l += (File("/usr/lib").listFiles { f -> f.name.endsWith("-linux-gnu") }.orEmpty().toList() +
            listOf(File("/usr/lib64"), File("/usr/lib")))
        // Comparison ignores case; when the environment paths and the fixed path name the same
        // folder, only the first is kept.
        return l.distinctBy { it.absolutePath.lowercase() }
    }

    fun bulunabilirMi() = adaylar().any { gecerli(it) }

    /**
     * Sistemdeki güvenilen kök sertifikaları PEM olarak bir klasöre yazar;
     * bu klasör libVLC'ye --gnutls-dir-trust ile verilir.
     * Kök yoksa ya da bir hata olursa null döner.
     */
    private fun sertifikalariYaz(): File? = runCatching {
        val d = File(TvDepo.klasor, "sertifikalar").apply { mkdirs() }
        val tmf = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the JVM's default trust store.
        tmf.init(null as KeyStore?)
        val kokler = tmf.trustManagers.filterIsInstance<X509TrustManager>()
            .flatMap { it.acceptedIssuers.toList() }
        val sb = StringBuilder()
        // 64-character lines separated by \n give a standard PEM body.
        val b64 = Base64.getMimeEncoder(64, "\n".toByteArray())
        for (c in kokler) {
            sb.append("-----BEGIN CERTIFICATE-----\n")
                .append(b64.encodeToString(c.encoded))
                .append("\n-----END CERTIFICATE-----\n")
        }
        File(d, "kokler.pem").writeText(sb.toString())
        // The file is written even when empty, but null is returned then, so no trust-directory
        // flag is passed.
        if (kokler.isEmpty()) null else d
    }.getOrNull()

    /**
     * libvlc'yi yükler ve bir örnek (instance) açar. Zaten yüklüyse dokunmaz.
     * @return başarılıysa true; başarısızlığın nedeni [hata] içinde
     */
    @Synchronized
    fun yukle(): Boolean {
        // A set ornek is the "already loaded" test, so repeated calls never create a second
        // instance.
        if (ornek != null) return true
        // Reset so hata describes only this attempt.
        hata = null

        for (d in adaylar().filter { gecerli(it) }) {
            try {
                // Yol üzerinden yükle ve bağımlılıkları için bulunduğu dizini
                // de JNA arama yoluna ekle.
                val yol = d.absolutePath
                NativeLibrary.addSearchPath("libvlccore", yol)
                NativeLibrary.addSearchPath("libvlc", yol)
                // libvlccore is loaded from its full path before libvlc.dll, which depends on it.
                NativeLibrary.getInstance(File(d, LIBVLCCORE).absolutePath)
                val l: LibVlc = Native.load(
                    File(d, LIBVLC).absolutePath,
                    LibVlc::class.java,
                    mapOf("string-encoding" to "UTF-8")
                )
                // Başlık ve OSD kapalı, kayıt dosyaya yazılır;
                // TLS için sistem kökleri de verilir.
                val log = File(TvDepo.klasor, "vlc-log.txt").also {
                    try { it.delete() } catch (_: Exception) {}
                }
                val ca = sertifikalariYaz()
                val args = arrayOf(
                    "--no-video-title-show", "--no-snapshot-preview", "--no-osd",
                    "--file-logging", "--logfile=${log.absolutePath}", "--verbose=1",
                ) + (if (ca != null) arrayOf("--gnutls-dir-trust=${ca.absolutePath}") else emptyArray())
                // The count passed must equal the array length; args.size keeps them in step.
                var p: Pointer? = l.libvlc_new(args.size, args)
                if (p == null) {
                    // Seçeneklerle açılamazsa seçeneksiz dene
                    p = l.libvlc_new(0, null)
                }
                if (p == null) throw IllegalStateException("libvlc_new başarısız")

                // All three are assigned only after an instance exists, so readers never see lib
                // without ornek.
                lib = l; ornek = p; klasor = d
                surum = runCatching { l.libvlc_get_version() ?: "" }.getOrDefault("")
                try {
                    // Records the folder and version on CRLF lines; a write failure is ignored
                    // because playback does not need it.
                    File(TvDepo.klasor, "motor.txt").writeText(
                        d.absolutePath + "\r\n" + surum + "\r\n")
                } catch (_: Exception) {}
                return true
            } catch (t: Throwable) {
                // Each failed candidate overwrites hata, so only the last one's reason is
                // reported.
                hata = "${d.absolutePath}: ${t.message ?: t.javaClass.simpleName}"
            }
        }
        // hata can still be null here only when no candidate passed gecerli.
        if (hata == null) hata = "Oynatma motoru (VLC) bulunamadı"
        return false
    }
}
