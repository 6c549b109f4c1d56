/*
 * Lenient casts for MiniJson output: a wrong type yields an empty map or list, or null. sayiMi
 * truncates doubles, so 2.9 becomes 2.
 */
@file:JvmName("MiniJsonKt")

package dorlelin.portal

fun Any?.harita(): Map<String, Any?> = @Suppress("UNCHECKED_CAST") (this as? Map<String, Any?>) ?: emptyMap()
fun Any?.liste(): List<Any?> = @Suppress("UNCHECKED_CAST") (this as? List<Any?>) ?: emptyList()
fun Any?.metinMi(): String? = this as? String
fun Any?.sayiMi(): Long? = when (this) {
    is Long -> this
    is Double -> this.toLong()
    is Int -> this.toLong()
    else -> null
}

// Portal ve Olay bunları düz işlev biçiminde çağırır.
@JvmName("haritaDuz") fun harita(v: Any?) = v.harita()
@JvmName("listeDuz") fun liste(v: Any?) = v.liste()
@JvmName("metinMiDuz") fun metinMi(v: Any?) = v.metinMi()
@JvmName("sayiMiDuz") fun sayiMi(v: Any?) = v.sayiMi()
