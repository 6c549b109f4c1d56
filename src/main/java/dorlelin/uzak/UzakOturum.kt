/*
 * Generates six-character random passwords and turns key-value pairs into UTF-8 encoded JSON
 * bytes.
 */
package dorlelin.uzak

import dorlelin.Json
import java.security.SecureRandom

/** 6 karakterli rastgele şifre (karışabilen harf ve rakamlar hariç). */
fun rastgeleSifre(): String {
    val karakterler = "abcdefghjkmnpqrstuvwxyz23456789"
    val rnd = SecureRandom()
    // Each character is drawn independently from 31 symbols, giving 31^6 possible passwords.
    return (1..6).map { karakterler[rnd.nextInt(karakterler.length)] }.joinToString("")
}

internal fun jsonGovde(vararg c: Pair<String, Any?>): ByteArray =
    Json.yaz(mapOf(*c)).toByteArray(Charsets.UTF_8)
