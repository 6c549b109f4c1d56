/*
 * Declares a store that reads and writes nullable string values by key.
 */
package dorlelin.tv

interface AyarDeposu {
    fun oku(anahtar: String): String?
    fun yaz(anahtar: String, deger: String?)
}
