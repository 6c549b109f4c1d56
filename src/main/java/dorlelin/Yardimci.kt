/*
 * Helpers that many packages share: loosely typed JSON-like maps (casts fall back to empty
 * collections, key readers turn numbers and strings into text, Long or Double), in both the
 * extension and the plain-call form; Turkish names of days and months; money and date text; the
 * search-folding of Turkish text; and the program's exit.
 */
package dorlelin

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.floor
import kotlin.system.exitProcess

//  yardımcılar
val TR: Locale = Locale.forLanguageTag("tr-TR")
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

/**
 * dayOfWeek runs from 1 for Monday to 7 for Sunday, so Wednesday (3) gives index 2.
 */
fun gunAdi(d: LocalDate): String = GUNLER[d.dayOfWeek.value - 1]

@JvmName("jMapDuz") fun jMap(x: Any?): Map<String, Any?> = x.jMap()
@JvmName("jListDuz") fun jList(x: Any?): List<Any?> = x.jList()
@JvmName("strDuz") fun str(m: Map<String, Any?>, k: String): String = m.str(k)
@JvmName("lngDuz") fun lng(m: Map<String, Any?>, k: String): Long? = m.lng(k)
@JvmName("dblDuz") fun dbl(m: Map<String, Any?>, k: String): Double? = m.dbl(k)

private val AYLAR = listOf("Ocak", "Şubat", "Mart", "Nisan", "Mayıs", "Haziran", "Temmuz", "Ağustos",
    "Eylül", "Ekim", "Kasım", "Aralık")

/** 1 = Ocak … 12 = Aralık. */
fun ayAdi(ay: Int): String = AYLAR[(ay - 1).coerceIn(0, 11)]

private val GOSTER: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/** Şu an, saniyeye kadar yerel ISO metni ("2024-03-05T14:07:09"). */
fun simdiIso(): String = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)

/** Gün, ekranda "05.03.2024" biçiminde. */
fun goster(d: LocalDate): String = d.format(GOSTER)

/** ISO tarih ya da zaman metnini ("2024-03-05…") "05.03.2024" yapar; okunamazsa metni olduğu gibi döner. */
fun tarihGoster(iso: String): String =
    try { goster(LocalDate.parse(iso.take(10))) } catch (e: Exception) { iso }

/** ISO zamanı şimdiye göre kısa metne çevirir ("az önce", "5 dk önce", "dün"…); boş ya da okunamazsa "". */
fun goreliZaman(iso: String): String {
    val t = try { LocalDateTime.parse(iso.take(19)) } catch (e: Exception) { return "" }
    val dk = Duration.between(t, LocalDateTime.now()).toMinutes()
    val gun = ChronoUnit.DAYS.between(t.toLocalDate(), LocalDate.now())
    return when {
        dk < 1 -> "az önce"
        dk < 60 -> "$dk dk önce"
        gun == 0L -> "${dk / 60} sa önce"
        gun == 1L -> "dün"
        gun < 7 -> "$gun gün önce"
        else -> tarihGoster(iso)
    }
}

private val PARA = DecimalFormat("#,##0", DecimalFormatSymbols(TR))

/** Tutar, binlik ayraçlı ve birimsiz: 1500 → "1.500". */
fun tl(tutar: Long): String = PARA.format(tutar)
@JvmName("tlUzanti") fun Long.tl(): String = tl(this)

/** Tutar birimiyle: 1500 → "1.500 TL". */
fun tlBirim(tutar: Long): String = "${tl(tutar)} TL"
@JvmName("tlBirimUzanti") fun Long.tlBirim(): String = tlBirim(this)

/** Etiketlerde kısa fiyat: 1500 → "1.500 TL". */
fun tlKisa(tutar: Long): String = tlBirim(tutar)

/** Tutar/ölçü alanına yazılanı süzer: yalnız rakam ve tek bir ondalık virgülü kalır ('.' virgül sayılır). */
fun tutarFiltrele(s: String): String {
    val b = StringBuilder()
    for (c in s.replace('.', ',')) if (c.isDigit() || (c == ',' && ',' !in b)) b.append(c)
    return b.toString()
}

/** Aramada eşleştirme için yalın metin: Türkçe küçük harf, ç ğ ı ö ş ü → c g i o s u. */
fun sade(s: String): String = s.lowercase(TR)
    .replace('ç', 'c').replace('ğ', 'g').replace('ı', 'i').replace('ö', 'o').replace('ş', 's').replace('ü', 'u')
    .replace('â', 'a').replace('î', 'i').replace('û', 'u').replace("\u0307", "")
@JvmName("sadeUzanti") fun String.sade(): String = sade(this)

/** Programı sonlandırır (açık veritabanı WAL günlüğüyle bir sonraki açılışta tamamlanır). */
fun programiKapat(): Nothing = exitProcess(0)
