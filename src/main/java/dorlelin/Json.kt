/*
 * Turns JSON text into plain Kotlin values (insertion-ordered Map<String, Any?>, List<Any?>,
 * String, Long when a number fits, else Double, Boolean, null) and back. metin and sayi read one
 * top-level field of a small JSON object, giving null when the text or the field doesn't fit.
 */
package dorlelin

object Json {

    /** Metindeki ilk JSON değerini okur; bozuksa IllegalArgumentException atar. */
    fun oku(s: String): Any? = try {
        Okuyucu(s).deger()
    } catch (e: IndexOutOfBoundsException) {
        throw IllegalArgumentException("JSON eksik", e)
    }

    fun yaz(v: Any?): String = when (v) {
        null -> "null"
        is String -> metinYaz(v)
        is Boolean, is Int, is Long -> v.toString()
        is Double -> if (v == kotlin.math.floor(v) && !v.isInfinite()) v.toLong().toString() else v.toString()
        is Float -> yaz(v.toDouble())
        is Map<*, *> -> v.entries.joinToString(",", "{", "}") { metinYaz(it.key.toString()) + ":" + yaz(it.value) }
        is Iterable<*> -> v.joinToString(",", "[", "]") { yaz(it) }
        is Array<*> -> v.joinToString(",", "[", "]") { yaz(it) }
        else -> metinYaz(v.toString())
    }

    /** Nesnenin [k] alanı metin olarak (sayı da metne çevrilir); yoksa ya da okunamazsa null. */
    fun metin(json: String, k: String): String? {
        val m = try { oku(json) } catch (e: Exception) { return null } as? Map<*, *> ?: return null
        return when (val v = m[k]) {
            null, is Map<*, *>, is List<*> -> null
            is String -> v
            else -> yaz(v)
        }
    }

    /** Nesnenin [k] alanı tam sayı olarak; yoksa ya da sayı değilse null. */
    fun sayi(json: String, k: String): Long? {
        val m = try { oku(json) } catch (e: Exception) { return null } as? Map<*, *> ?: return null
        return when (val v = m[k]) {
            is Number -> v.toLong()
            is String -> v.trim().toLongOrNull()
            else -> null
        }
    }

    private fun metinYaz(s: String): String {
        val b = StringBuilder(s.length + 2).append('"')
        for (c in s) when (c) {
            '"' -> b.append("\\\""); '\\' -> b.append("\\\\")
            '\n' -> b.append("\\n"); '\r' -> b.append("\\r"); '\t' -> b.append("\\t")
            else -> if (c < ' ') b.append(String.format("\\u%04x", c.code)) else b.append(c)
        }
        return b.append('"').toString()
    }

    private class Okuyucu(val s: String) {
        var i = 0

        fun bosluk() { while (i < s.length && s[i].isWhitespace()) i++ }

        fun deger(): Any? {
            bosluk()
            require(i < s.length) { "JSON bitti" }
            return when (val c = s[i]) {
                '{' -> nesne()
                '[' -> dizi()
                '"' -> metin()
                't' -> sabit("true", true)
                'f' -> sabit("false", false)
                'n' -> sabit("null", null)
                else -> if (c == '-' || c.isDigit()) sayi() else throw IllegalArgumentException("JSON: beklenmeyen '$c'")
            }
        }

        fun sabit(k: String, v: Any?): Any? {
            require(s.startsWith(k, i)) { "JSON" }
            i += k.length
            return v
        }

        fun nesne(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>(); i++
            bosluk(); if (s[i] == '}') { i++; return m }
            while (true) {
                bosluk(); val k = metin(); bosluk()
                require(s[i] == ':') { "JSON" }; i++
                m[k] = deger(); bosluk()
                when (s[i++]) { ',' -> {}; '}' -> return m; else -> throw IllegalArgumentException("JSON") }
            }
        }

        fun dizi(): List<Any?> {
            val l = ArrayList<Any?>(); i++
            bosluk(); if (s[i] == ']') { i++; return l }
            while (true) {
                l += deger(); bosluk()
                when (s[i++]) { ',' -> {}; ']' -> return l; else -> throw IllegalArgumentException("JSON") }
            }
        }

        fun metin(): String {
            require(s[i] == '"') { "JSON" }; i++
            val b = StringBuilder()
            while (true) {
                when (val c = s[i++]) {
                    '"' -> return b.toString()
                    '\\' -> when (val e = s[i++]) {
                        'n' -> b.append('\n'); 'r' -> b.append('\r'); 't' -> b.append('\t')
                        'b' -> b.append('\b'); 'f' -> b.append('\u000C')
                        'u' -> { b.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        else -> b.append(e)
                    }
                    else -> b.append(c)
                }
            }
        }

        fun sayi(): Any {
            val bas = i
            while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
            val t = s.substring(bas, i)
            return t.toLongOrNull() ?: t.toDouble()
        }
    }
}
