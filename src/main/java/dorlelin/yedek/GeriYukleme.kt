/*
 * Restores a backup in two stages. hazirla extracts the known entries of a zip into a scratch
 * folder under Klasor.kok. It parses bilgi.txt into key/value pairs and returns a Hazirlik only if
 * the database is present and the format marker matches. anahtarBul then finds raw key bytes that
 * open that database. uygula moves the current data into a timestamped folder, copies the backup
 * into place, saves the key and deletes the scratch folder. yenidenBaslat ends the process. The
 * calls must run in that order, because uygula removes the extracted files that the earlier steps
 * read.
 */
package dorlelin.yedek

import dorlelin.programiKapat
import dorlelin.veri.Gocler
import dorlelin.veri.Klasor
import dorlelin.veri.Vt
import dorlelin.veri.VtAnahtari
import java.io.File
import java.time.LocalDateTime
import java.util.zip.ZipInputStream

/** Yedekten geri yükleme: dosyayı aç, şemayı ve anahtarı sına, sonra eskiyi kenara alıp yerine koy. */
object GeriYukleme {

    // ---- Adım 1: dosyayı çıkar ve içeriğini sına -----------------------------------------------

    /** Açılmış bir yedeğin çıkarılan dosyaları ve bilgileri. */
    class Hazirlik(
        val yedek: File, val klasor: File, val db: File,
        val kurtarma: File?, val yonetici: File?,
        val bilgi: Map<String, String>,
    ) {
        /**
         * Missing keys give an empty string rather than null.
         */
        val zaman: String get() = bilgi["zaman"].orEmpty()
        val firma: String get() = bilgi["firma"].orEmpty()
        /**
         * Deletes every extracted file, so the Hazirlik cannot be used after this call.
         */
        fun temizle() { klasor.deleteRecursively() }
    }

    /** Yedek dosyasını açar ve içeriğini sınayıp hazırlığı döner. Bozuksa [YedekHatasi] atar. */
    fun hazirla(yedek: File): Hazirlik {
        // Any leftover from an earlier restore is wiped first, so stale files cannot pass the
        // checks below.
        val klasor = File(Klasor.kok, "geri-yukleme").apply { deleteRecursively(); mkdirs() }
        try {
            // Any failure while reading the zip, including a file that is not a zip, ends in the
            // same user message.
            yedek.inputStream().buffered().let { ZipInputStream(it) }.use { zin ->
                var e = zin.nextEntry
                while (e != null) {
                    // Yalnız bilinen adlar alınır; zip-slip'e karşı yol atlanmıyor.
                    if (!e.isDirectory && e.name in setOf("bilgi.txt", "portal.db", "anahtar-kurtarma.dat", "anahtar-yonetici.dat")) {
                        // The entry name becomes the file name, and a later entry with the same
                        // name overwrites an earlier one.
                        File(klasor, e.name).outputStream().use { out -> zin.copyTo(out) }
                    }
                    e = zin.nextEntry
                }
            }
        } catch (_: Exception) {
            klasor.deleteRecursively()
            throw YedekHatasi("Bu dosya bir Ay Pro yedeği değil ya da bozuk.")
        }
        val db = File(klasor, "portal.db")
        // Each line splits on its first '=' only. For example, "bicim=AYPY1" gives bicim→AYPY1 and
        // "a=b=c" gives a→"b=c". Lines without '=' are dropped, and a missing file yields an empty
        // map.
        val bilgi = File(klasor, "bilgi.txt").takeIf { it.isFile }?.readLines()
            ?.mapNotNull { l -> l.split("=", limit = 2).let { p -> if (p.size == 2) p[0] to p[1] else null } }
            ?.toMap().orEmpty()
        // Both the database and the exact format marker are required; otherwise the scratch folder
        // is removed before the throw.
        if (!db.isFile || bilgi["bicim"] != "AYPY1") {
            klasor.deleteRecursively()
            throw YedekHatasi("Bu dosya bir Ay Pro yedeği değil ya da bozuk.")
        }
        return Hazirlik(
            yedek, klasor, db,
            File(klasor, "anahtar-kurtarma.dat").takeIf { it.isFile },
            File(klasor, "anahtar-yonetici.dat").takeIf { it.isFile },
            bilgi,
        )
    }

    /** Bu bilgisayarın kendi saklı anahtarı bu yedeğin anahtarıysa true. */
    fun kendiAnahtariAcar(h: Hazirlik): Boolean {
        // Returns false when this machine has no stored key.
        val ham = VtAnahtari.varsaHam() ?: return false
        return semaKontrol(Vt.dene(h.db, VtAnahtari.parola(ham)))
    }

    /**
     * Yedeğin anahtarını bulur: önce bu bilgisayarın anahtarı; olmazsa yöneticinin kullanıcı adı/şifresi,
     * yoksa kurtarma şifresi. Bulunamazsa anlaşılır mesajıyla [YedekHatasi] atar.
     */
    fun anahtarBul(h: Hazirlik, kadi: String, sifre: String): ByteArray {
        // 1) Bu bilgisayarın anahtarı.
        VtAnahtari.varsaHam()?.let { ham ->
            if (semaKontrol(Vt.dene(h.db, VtAnahtari.parola(ham)))) return ham
        }
        // An empty password means no credentials were given, so the error asks for them.
        if (sifre.isEmpty()) {
            throw YedekHatasi("Bu yedek başka bir bilgisayarda alınmış. Yönetici kullanıcı adı ve şifresini yazın.")
        }
        // 2) Yönetici kullanıcı adı/şifresi, olmazsa kurtarma şifresi.
        val ham = h.yonetici?.let { VtAnahtari.yoneticiAc(it, kadi, sifre) }
            ?: h.kurtarma?.let { VtAnahtari.kurtarmaAc(it, sifre) }
            ?: throw YedekHatasi(
                if (h.yonetici == null && h.kurtarma == null)
                    "Yedekte kilit bilgisi yok; yalnız alındığı bilgisayarda açılabilir."
                else
                    "Kullanıcı adı ya da şifre yanlış. (Yedek alındıktan sonra şifre değiştiyse o zamanki şifreyi deneyin.)"
            )
        // Even a key that decrypts successfully must still open this database with a valid schema.
        if (!semaKontrol(Vt.dene(h.db, VtAnahtari.parola(ham)))) {
            throw YedekHatasi("Yedek açılamadı, dosya bozuk olabilir.")
        }
        return ham
    }

    /** Şema sürümünü sınar: yoksa false; programdakinden yeniyse [YedekHatasi] atar, değilse true döner. */
    private fun semaKontrol(s: Int?): Boolean {
        if (s == null) return false
        // The version is compared with the migration count. With 5 migrations, version 5 passes
        // and version 6 throws.
        if (s > Gocler.liste.size) {
            throw YedekHatasi("Bu yedek programın daha yeni bir sürümüyle alınmış. Önce programı güncelleyin.")
        }
        return true
    }

    // ---- Adım 2: uygulaması (yedeği yerine koy) ----------------------------------------------

    /**
     * Veriyi yedeğe çevirir: önce eski veri `eski-veri/<zaman>` klasörüne alınır, sonra yedek dosyaları
     * yerlerine kopyalanır. Eski verinin alındığı klasörü döner.
     */
    fun uygula(h: Hazirlik, ham: ByteArray): File {
        // A new timestamped folder per restore keeps earlier set-aside data intact.
        val tek = File(Klasor.kok, "eski-veri/${LocalDateTime.now().format(AD_BICIMI)}")
        tek.mkdirs()
        // 1) Eski veriyi kenara al (taşı; olmazsa kopyalayıp sil).
        val eskiler = listOf(
            Klasor.veritabani, File(Klasor.veritabani.path + "-wal"), File(Klasor.veritabani.path + "-shm"),
            Klasor.anahtar, Klasor.anahtarKurtarma, Klasor.anahtarYonetici,
        )
        for (f in eskiler) {
            // Renaming can fail, for example across drives; then the file is copied and deleted.
            // Missing files are skipped.
            if (f.isFile) if (!f.renameTo(File(tek, f.name))) { f.copyTo(File(tek, f.name), overwrite = true); f.delete() }
        }
        // 2) Yedeği yerlerine koy.
        h.db.copyTo(Klasor.veritabani, overwrite = true)
        // Key files absent from the backup are not copied, and the old ones have already been
        // moved away, so none remain.
        VtAnahtari.kaydet(ham)
        h.kurtarma?.copyTo(Klasor.anahtarKurtarma, overwrite = true)
        h.yonetici?.copyTo(Klasor.anahtarYonetici, overwrite = true)
        h.temizle()
        return tek
    }

    /** Programı yeniden başlatır: .exe olarak çalışıyorsa yeni süreç açar, sonra bu süreci kapatır. */
    fun yenidenBaslat(): Nothing {
        try {
            // An unknown command yields an empty string, which launches nothing.
            val komut = ProcessHandle.current().info().command().orElse("")
            // A relaunch happens only for a packaged executable, not under a java launcher.
            if (komut.lowercase().endsWith(".exe") && !komut.lowercase().endsWith("java.exe") &&
                !komut.lowercase().endsWith("javaw.exe")
            ) {
                ProcessBuilder(komut).start()
            }
        } catch (_: Exception) { /* yeniden başlatılamazsa en azından kapat */ }
        programiKapat()
    }
}
