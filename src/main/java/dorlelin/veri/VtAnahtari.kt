/*
 * Manages a random 32-byte key that is handed out as a Base64 password. The key file stores it
 * behind a prefix: DPAPI-wrapped on Windows, raw elsewhere. Two extra copies exist for recovery:
 * one record encrypted with AES-GCM under a key derived from a recovery code, and one line per
 * admin username encrypted under that admin's password. Both wrapping functions read the key
 * through ham, so al must be able to read or create it first. Restoring runs the other way: a
 * wrapped copy is opened, then kaydet writes it back to the key file.
 */
package dorlelin.veri

import com.sun.jna.platform.win32.Crypt32Util
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Veritabanı şifreleme anahtarını yönetir. Windows'ta anahtar dosyası DPAPI ile korunur,
 * diğer sistemlerde düz saklanır.
 */
object VtAnahtari {
    /**
     * Evaluated once when the object loads and decides only which prefix koru writes; ac accepts
     * either prefix on any platform.
     */
    private val windows = System.getProperty("os.name").lowercase().contains("win")

    /** Sistem anahtarını (32 bayt, yoksa üretir) Base64 parola olarak döner. */
    fun al(): String {
        val f = Klasor.anahtar
        val ham = if (f.isFile) {
            ac(f.readBytes())
        } else {
            // Veritabanı varken anahtar yoksa yedekten geri yüklenmeli.
            if (Klasor.veritabani.isFile && Klasor.veritabani.length() > 0) {
                // This refuses to generate a key, so a fresh key never replaces the one an
                // existing non-empty database was encrypted with.
                error("Bu bilgisayardaki veri anahtarı bulunamadı. Yönetici şifrenizle ya da yedekten açın.")
            }
            // The new key is stored before it is returned, so later al calls read the same bytes.
            ByteArray(32).also { SecureRandom().nextBytes(it); atomikYaz(f, koru(it)) }
        }
        return Base64.getEncoder().encodeToString(ham)
    }

    /** Anahtarın ham baytlarını döner (yedek şifrelemesi için). */
    fun ham(): ByteArray = Base64.getDecoder().decode(al())

    private fun koru(b: ByteArray): ByteArray =
        if (windows) "DPAPI1".toByteArray() + Crypt32Util.cryptProtectData(b)
        else "DUZ1".toByteArray() + b

    private fun ac(b: ByteArray): ByteArray {
        // At most six bytes are read as ISO-8859-1 so each byte maps to one char; a file shorter
        // than six bytes is still checked against both prefixes.
        val p = String(b.copyOfRange(0, minOf(6, b.size)), Charsets.ISO_8859_1)
        return when {
            p.startsWith("DPAPI1") -> Crypt32Util.cryptUnprotectData(b.copyOfRange(6, b.size))
            // "DUZ1" is four bytes, so the raw key starts at offset 4.
            p.startsWith("DUZ1") -> b.copyOfRange(4, b.size)
            else -> error("Anahtar dosyası tanınmadı")
        }
    }

    // ---- Kurtarma kodu: sistem anahtarı şifreli yedek dosyası halinde saklanır ----

    /** Anahtar kaybına karşı kurtarma dosyası üretir (kod gerektirir). */
    fun kurtarmayaSarmala(kod: String) {
        // A fresh salt and IV on every call mean rewriting the recovery file never repeats an IV
        // under the same derived key.
        val tuz = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, turet(kod, tuz), GCMParameterSpec(128, iv))
        val sifreli = c.doFinal(ham())
        val enc = Base64.getEncoder()
        // The record format is KURT1:salt:iv:ciphertext. Standard Base64 has no colon, so
        // kurtarmaAc can split the fields on ':'.
        atomikYaz(Klasor.anahtarKurtarma,
            "KURT1:${enc.encodeToString(tuz)}:${enc.encodeToString(iv)}:${enc.encodeToString(sifreli)}".toByteArray())
    }

    /** Kurtarma dosyasını kodla açıp ham anahtarı döner; başarısızsa null. */
    fun kurtarmaAc(dosya: java.io.File, kod: String): ByteArray? = try {
        // Every failure lands in the catch and yields null: a missing file, a wrong prefix, too
        // few fields, bad Base64, or a GCM tag mismatch from a wrong code.
        val p = dosya.readText().trim().split(":")
        require(p[0] == "KURT1")
        val enc = Base64.getDecoder()
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, turet(kod, enc.decode(p[1])), GCMParameterSpec(128, enc.decode(p[2])))
        c.doFinal(enc.decode(p[3]))
    } catch (e: Exception) { null }

    /** Ham anahtarı bu makinede korunmuş olarak kaydeder. */
    fun kaydet(ham: ByteArray) = atomikYaz(Klasor.anahtar, koru(ham))

    /** Mevcut sistem anahtarını döner; yoksa null. */
    fun varsaHam(): ByteArray? = try { if (Klasor.anahtar.isFile) ac(Klasor.anahtar.readBytes()) else null } catch (t: Throwable) { null }

    fun parola(ham: ByteArray): String = Base64.getEncoder().encodeToString(ham)

    /** Kurtarma dosyasındaki anahtarı kodla açıp bu makineye kaydeder; başarısızsa false. */
    fun kurtarmadanGeriYukle(dosya: java.io.File, kod: String): Boolean {
        // Only a decryption whose GCM tag checks out reaches kaydet and overwrites the key file.
        val ham = kurtarmaAc(dosya, kod) ?: return false
        kaydet(ham)
        return true
    }

    // ---- Yönetici şifresi: sistem anahtarını KULLANICI ADINA bağlı sarmalar ----
    // Her yönetici kendi şifresiyle açar; aday tuşlar bu yönetici kayıtlarından denenir.

    private fun sifredenAnahtar(sifre: String, tuz: ByteArray): SecretKeySpec {
        val k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(sifre.toCharArray(), tuz, 200_000, 256)).encoded
        return SecretKeySpec(k, "AES")
    }

    private fun yoneticiSatirlari(f: java.io.File): List<String> = try {
        if (f.isFile) f.readLines().filter { it.startsWith("YON1:") } else emptyList()
    } catch (e: Exception) { emptyList() }

    /**
     * Names are trimmed and lowercased, then URL-safe Base64 encoded without padding. So "Admin "
     * and "admin" address the same line, and the code never contains ':'.
     */
    private fun kadiKodu(kadi: String) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(kadi.trim().lowercase().toByteArray())

    /** Yönetici kullanıcı adıyla sistem anahtarını yöneticiye ait şifreyle sarar. */
    fun yoneticiyeSarmala(kadi: String, sifre: String) {
        val tuz = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, sifredenAnahtar(sifre, tuz), GCMParameterSpec(128, iv))
        val enc = Base64.getEncoder()
        val k = kadiKodu(kadi)
        val satir = "YON1:$k:${enc.encodeToString(tuz)}:${enc.encodeToString(iv)}:${enc.encodeToString(c.doFinal(ham()))}"
        // Any earlier line for this user is dropped, so each username keeps at most one record;
        // other users' lines are carried over unchanged.
        val digerleri = yoneticiSatirlari(Klasor.anahtarYonetici).filter { it.split(":").getOrNull(1) != k }
        atomikYaz(Klasor.anahtarYonetici, ((digerleri + satir).joinToString("\n") + "\n").toByteArray())
    }

    fun yoneticiKaldir(kadi: String) {
        val k = kadiKodu(kadi)
        val satirlar = yoneticiSatirlari(Klasor.anahtarYonetici)
        val kalan = satirlar.filter { it.split(":").getOrNull(1) != k }
        // The file is rewritten only when a line was actually removed; if none remain, it becomes
        // empty.
        if (kalan.size != satirlar.size)
            atomikYaz(Klasor.anahtarYonetici, (kalan.joinToString("\n") + if (kalan.isEmpty()) "" else "\n").toByteArray())
    }

    fun yoneticiVar(kadi: String): Boolean =
        yoneticiSatirlari(Klasor.anahtarYonetici).any { it.split(":").getOrNull(1) == kadiKodu(kadi) }

    /** Verilen şifreyle sargılı sistem anahtarını açar (kullanıcı adı verildiyse yalnız onun kaydı).
     *  Başarısızsa null. Kullanıcı adı boş verilse bile yöneticiye AİT (YON1) kayıtlara bakar. */
    fun yoneticiAc(dosya: java.io.File, kadi: String, sifre: String): ByteArray? {
        val dec = Base64.getDecoder()
        val satirlar = yoneticiSatirlari(dosya)
        // Kullanıcı adı verildiyse o adın kaydı, boşsa yöneticiye dair tüm kayıtlar.
        val adaylar = if (kadi.isBlank()) satirlar else satirlar.filter { it.split(":").getOrNull(1) == kadiKodu(kadi) }
        for (satir in adaylar) {
            val p = satir.split(":")
            // Valid lines have five fields: YON1, user code, salt, IV and ciphertext.
            if (p.size != 5) continue
            try {
                val c = Cipher.getInstance("AES/GCM/NoPadding")
                c.init(Cipher.DECRYPT_MODE, sifredenAnahtar(sifre, dec.decode(p[2])),
                    GCMParameterSpec(128, dec.decode(p[3])))
                return c.doFinal(dec.decode(p[4]))
            } catch (e: Exception) { /* yanlış şifre — sıradakini dene */ }
        }
        return null
    }

    /** Kurtarma kodundan AES-256 türet (PBKDF2, 200 bin yineleme). */
    private fun turet(kod: String, tuz: ByteArray): SecretKeySpec {
        val k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(kod.uppercase().filter { it.isLetterOrDigit() }.toCharArray(), tuz, 200_000, 256)).encoded
        return SecretKeySpec(k, "AES")
    }
}
