/*
 * kayit salts the password with random bytes and stores both parts as Base64. dogru splits that
 * record and reruns karma, so TUR and the 256-bit length must stay unchanged or existing records
 * stop matching.
 */
package dorlelin.hesap

import dorlelin.TR
import dorlelin.sade

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

// Parola karması: PBKDF2-SHA256, her kayda kendi tuzu; kayıt biçimi "tuz:karma".
object Sifre {
    /**
     * PBKDF2 iteration count; changing it invalidates every stored record.
     */
    private const val TUR = 120_000
    private const val HARFLER = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    private fun karma(sifre: String, tuz: ByteArray): ByteArray {
        val anahtar = PBEKeySpec(sifre.toCharArray(), tuz, TUR, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(anahtar).encoded
    }

    fun kayit(sifre: String): String {
        val tuz = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val enc = Base64.getEncoder()
        return "${enc.encodeToString(tuz)}:${enc.encodeToString(karma(sifre, tuz))}"
    }

    fun dogru(sifre: String, kayit: String): Boolean = try {
        // With fewer than two parts this throws and yields false; parts after the second are
        // ignored.
        val (tuz, karma) = kayit.split(":")
        val dec = Base64.getDecoder()
        MessageDigest.isEqual(karma(sifre, dec.decode(tuz)), dec.decode(karma))
    } catch (e: Exception) {
        // Bad Base64 also lands here.
        false
    }

    // Kaba güç göstergesi: 0 (boş) – 4 (güçlü).
    fun gucu(s: String): Int {
        if (s.isEmpty()) return 0
        var p = 0
        // Example: "abc123" scores 2 (length 6, letters with digits); "a" scores 0 and is raised
        // to 1.
        if (s.length >= 6) p++
        if (s.length >= 10) p++
        if (s.any(Char::isDigit) && s.any(Char::isLetter)) p++
        if (s.any { !it.isLetterOrDigit() } || (s.any(Char::isUpperCase) && s.any(Char::isLowerCase))) p++
        return p.coerceIn(1, 4)
    }

    // Tek kullanımlık kurtarma kodu: dört karakterlik üç öbek, karışabilen harf/rakamlar (I, O, 0, 1) dışarıda.
    fun kurtarmaKoduUret(): String {
        val r = SecureRandom()
        // Gives 14 characters in the form XXXX-XXXX-XXXX, each drawn from the 32 symbols.
        return (1..3).joinToString("-") { (1..4).map { HARFLER[r.nextInt(HARFLER.length)] }.joinToString("") }
    }

    // Kurtarma kodu dayanıklı yazım için: boşluk, tire, küçük/büyük fark etmez.
    fun kodSade(s: String): String = s.uppercase(TR).filter { it.isLetterOrDigit() }

    // Kullanıcı adı: kırpılır, sade() ile yalınlaştırılır; yalnız harf, rakam, '.' ve '_' kalır, en çok 24 karakter.
    fun kadiSade(s: String): String = sade(s.trim())
        .filter { it.isLetterOrDigit() || it == '.' || it == '_' }
        .take(24)
}
