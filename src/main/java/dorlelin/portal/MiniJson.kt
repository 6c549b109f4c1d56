/*
 * Converts JSON text to plain Kotlin maps, lists and scalars and back again. coz hands the text to
 * a one-shot Okuyucu, which walks it with a single cursor. yaz recurses over maps, lists and
 * scalars to rebuild the text. Objects come back as insertion-ordered maps, and numbers come back
 * as Long when they fit, otherwise as Double.
 */
package dorlelin.portal

/**
 * Çok küçük bir JSON okuyucu/yazıcı.
 *
 * Çıktı: sıradan yapılar (Map<String,Any?>, List<Any?>, String, Number,
 * Boolean, null). Okuma JSON’u, yazma aynı yapıyı geri JSON metnine çevirir.
 */
object MiniJson {

    /**
     * Only the first value is read; any text after it is not examined.
     */
    fun coz(s: String): Any? = Okuyucu(s).deger()

    fun yaz(v: Any?): String = when (v) {
        null -> "null"
        is String -> NostrKripto.jsonMetin(v)
        is Boolean, is Int, is Long -> v.toString()
        is Double -> if (v == kotlin.math.floor(v) && !v.isInfinite()) v.toLong().toString() else v.toString()
        is Map<*, *> -> v.entries.joinToString(",", "{", "}") {
            // Keys are turned to strings with toString, so an Int key 1 is written as the string
            // "1".
            NostrKripto.jsonMetin(it.key.toString()) + ":" + yaz(it.value)
        }
        is List<*> -> v.joinToString(",", "[", "]") { yaz(it) }
        else -> NostrKripto.jsonMetin(v.toString())
    }

    private class Okuyucu(val s: String) {
        /**
         * The cursor is shared by every parse method; each one starts on its opening character and
         * leaves i just past its value.
         */
        var i = 0

        fun bosluk() { while (i < s.length && s[i].isWhitespace()) i++ }

        fun deger(): Any? {
            bosluk()
            require(i < s.length) { "JSON bitti" }
            return when (val c = s[i]) {
                '{' -> nesne()
                '[' -> dizi()
                '"' -> metin()
                't' -> { bekle("true"); true }
                'f' -> { bekle("false"); false }
                'n' -> { bekle("null"); null }
                else -> if (c == '-' || c.isDigit()) sayi()
                        else throw IllegalArgumentException("JSON: beklenmeyen '$c'")
            }
        }

        fun bekle(k: String) {
            require(s.startsWith(k, i)) { "JSON" }
            i += k.length
        }

        /**
         * A repeated key overwrites the earlier value but keeps the position where it first
         * appeared.
         */
        fun nesne(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>(); i++ // {
            bosluk(); if (s[i] == '}') { i++; return m }
            while (true) {
                bosluk(); val k = metin(); bosluk()
                require(s[i] == ':') { "JSON" }; i++
                m[k] = deger()
                bosluk()
                when (s[i]) { ',' -> i++; '}' -> { i++; return m } else -> throw IllegalArgumentException("JSON") }
            }
        }

        fun dizi(): List<Any?> {
            val l = ArrayList<Any?>(); i++ // [
            bosluk(); if (s[i] == ']') { i++; return l }
            while (true) {
                l += deger(); bosluk()
                when (s[i]) { ',' -> i++; ']' -> { i++; return l } else -> throw IllegalArgumentException("JSON") }
            }
        }

        fun metin(): String {
            require(s[i] == '"') { "JSON" }; i++
            val b = StringBuilder()
            while (true) {
                val c = s[i++]
                when (c) {
                    '"' -> return b.toString()
                    '\\' -> when (val e = s[i++]) {
                        'n' -> b.append('\n'); 'r' -> b.append('\r'); 't' -> b.append('\t')
                        'b' -> b.append('\b'); 'f' -> b.append('\u000C')
                        'u' -> { b.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        else -> b.append(e) // " \ /
                    }
                    else -> b.append(c)
                }
            }
        }

        fun sayi(): Any {
            val bas = i
            // Collects digits, signs, points and exponent letters without checking their order.
            while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
            val t = s.substring(bas, i)
            // For example, 42 becomes Long 42, while 1.5, 1e3 or a value too large for Long
            // becomes a Double.
            return t.toLongOrNull() ?: t.toDouble()
        }
    }
}
