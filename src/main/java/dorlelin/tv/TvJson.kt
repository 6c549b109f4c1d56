/*
 * Helpers for loosely typed JSON-like maps. Casts fall back to empty collections, and key readers
 * turn numbers and strings into text, Long or Double. The file also holds a native file picker and
 * Turkish weekday names.
 */
package dorlelin.tv

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.floor

//  yardımcılar
val TR: Locale = Locale.forLanguageTag("tr-TR")
val GUN: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
private val GUNLER = listOf("Pazartesi", "Salı", "Çarşamba", "Perşembe", "Cuma", "Cumartesi", "Pazar")

@Suppress("UNCHECKED_CAST")
fun Any?.jMap(): Map<String, Any?> = this as? Map<String, Any?> ?: emptyMap()

@Suppress("UNCHECKED_CAST")
fun Any?.jList(): List<Any?> = this as? List<Any?> ?: emptyList()

/** Int-float normalizasyonlu güvenli metin. */
fun Map<String, Any?>.str(k: String): String = when (val v = this[k]) {
    null -> ""
    is String -> v
    is Double -> if (v == floor(v) && !v.isInfinite()) v.toLong().toString() else v.toString()
    is Map<*, *>, is List<*> -> ""
    else -> v.toString()
}

fun Map<String, Any?>.lng(k: String): Long? = when (val v = this[k]) {
    is Long -> v
    is Int -> v.toLong()
    is Double -> v.toLong()
    is String -> v.trim().toLongOrNull() ?: v.trim().toDoubleOrNull()?.toLong()
    is Boolean -> if (v) 1L else 0L
    else -> null
}

fun Map<String, Any?>.dbl(k: String): Double? = when (val v = this[k]) {
    is Number -> v.toDouble()
    is String -> v.trim().replace(',', '.').toDoubleOrNull()
    else -> null
}

/** Yerel dosya diyaloğu (AWT FileDialog). */
fun dosyaSec(kaydet: Boolean, ad: String = "", baslangic: File? = null,
             baslik: String? = null): File? {
    val d = FileDialog(null as Frame?, baslik ?: if (kaydet) "Kaydet" else "Dosya seç",
        if (kaydet) FileDialog.SAVE else FileDialog.LOAD)
    if (kaydet) d.file = ad
    baslangic?.let { d.directory = it.absolutePath }
    // FileDialog is modal, so this blocks until the user picks a file or cancels; a cancel leaves
    // file null.
    d.isVisible = true
    val f = d.file ?: return null
    return File(d.directory, f)
}

/**
 * dayOfWeek runs from 1 for Monday to 7 for Sunday, so Wednesday (3) gives index 2.
 */
fun gunAdi(d: LocalDate): String = GUNLER[d.dayOfWeek.value - 1]
