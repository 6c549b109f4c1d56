/*
 * Turns phone numbers into WhatsApp form and opens WhatsApp share or chat links. Text is
 * URL-encoded with spaces sent as %20. Every failure is returned as false instead of being thrown,
 * so callers only need to check the result.
 */
package dorlelin

import java.awt.Desktop
import java.net.URI
import java.net.URLEncoder

/**
 * Telefon numarasını WhatsApp formatına çevirir: yalnız rakamlar, başta 0 ise
 * kaldırılır, 10 hane ise ülke kodu (90) eklenir. 11–15 hane değilse null döner.
 */
internal fun whatsappNo(tel: String): String? {
    // Example: "0532 123 45 67" gives the digits "05321234567". The leading 0 is dropped, leaving
    // 10 digits, so "90" is added to make "905321234567" (12 digits).
    var n = tel.filter { it.isDigit() }
    if (n.startsWith("0")) n = n.drop(1)
    if (n.length == 10) n = "90$n"
    return n.takeIf { it.length in 11..15 }
}

/**
 * Metni WhatsApp'ta paylaşır (web:true → WhatsApp Web). Başarısızsa false.
 *
 * - Masaüstü WhatsApp (`whatsapp://`) yalnızca Windows'ta denenir; açılamazsa ya da başka
 *   sistemlerde doğrudan WhatsApp Web'e düşülür.
 * - web:true her zaman WhatsApp Web'i açar.
 */
internal fun whatsappPaylas(metin: String, web: Boolean = false): Boolean {
    // URLEncoder turns spaces into "+", which WhatsApp would show as a literal plus. A real "+" in
    // the text is already encoded as %2B, so this replace does not change it.
    val enc = URLEncoder.encode(metin, Charsets.UTF_8).replace("+", "%20")
    if (!web && System.getProperty("os.name").lowercase().contains("win")) {
        try {
            // true is returned as soon as the rundll32 process starts. If starting it throws, the
            // code goes on to WhatsApp Web.
            ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", "whatsapp://send?text=$enc").start()
            return true // masaüstü WhatsApp açıldı (yalnız Windows'ta)
        } catch (_: Exception) {
        }
    }
    return try {
        Desktop.getDesktop().browse(URI("https://web.whatsapp.com/send?text=$enc"))
        true
    } catch (_: Exception) {
        false
    }
}

/** wa.me bağlantısını numara + metinle açar (tarayıcıda açılır). */
internal fun whatsappAc(tel: String, metin: String): Boolean {
    // An invalid number returns false before any browser is opened.
    val no = whatsappNo(tel) ?: return false
    val enc = URLEncoder.encode(metin, Charsets.UTF_8).replace("+", "%20")
    return try {
        Desktop.getDesktop().browse(URI("https://wa.me/$no?text=$enc"))
        true
    } catch (_: Exception) {
        false
    }
}
