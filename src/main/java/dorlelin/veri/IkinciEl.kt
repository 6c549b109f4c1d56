/*
 * Holds one second-hand device record as an immutable data class. Its computed properties derive
 * sale status, display name, profit, days in stock and warranty text from the stored fields. Dates
 * are kept as ISO strings and parsed on every read. A parse failure yields 0 or null instead of
 * throwing. garantiYazi builds on garantiKalanGun.
 */
package dorlelin.veri

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * İkinci el cihaz kaydı.
 * Durum: STOK / SATILDI.
 */
data class IkinciEl(
    val id: Long = 0,
    val kod: String = "",             // etiket kodu
    val durum: String = "STOK",       // STOK / SATILDI
    val satici: String = "",
    val telefon: String = "",
    val kimlik: String = "",
    val tur: String = "Telefon",
    val marka: String = "",
    val model: String = "",
    val seri: String = "",            // IMEI / seri no
    val renk: String = "",
    val hafiza: String = "",          // 128GB, 256GB...
    val pil: Int = 0,                 // % pil sağlığı
    val fatura: Boolean = false,
    val garanti: Boolean = false,
    val kutu: Boolean = false,
    val garantiBitis: String = "",     // ISO tarih
    val alis: Long = 0,
    val tarih: String = LocalDate.now().toString(),
    val satisFiyat: Long = 0,
    val satisTarih: String = "",
    val alici: String = "",
    val aliciTel: String = "",
    val not: String = "",
    val sifir: Boolean = false,        // sıfır cihaz mı
) {
    val satildi get() = durum == "SATILDI"
    val cihaz: String get() = listOf(marka, model).filter { it.isNotBlank() }.joinToString(" ")
    /**
     * Profit is zero until sold. For example, alis 5000 and satisFiyat 6500 give 1500, and a loss
     * comes out negative.
     */
    val kar: Long get() = if (satildi) satisFiyat - alis else 0

    /** Kaç gündür stokta (kayıt tarihi → satış/bugün) */
    val bekledigiGun: Long
        get() = try {
            val t = LocalDate.parse(tarih)
            // An unsold item, or a sold one without satisTarih, is counted up to today.
            val bitis = if (satildi && satisTarih.isNotBlank()) LocalDate.parse(satisTarih) else LocalDate.now()
            ChronoUnit.DAYS.between(t, bitis)
        } catch (_: Exception) { 0L }

    /**
     * Null when there is no warranty, no end date, or the date fails to parse. The value is
     * negative once the end date has passed.
     */
    val garantiKalanGun: Long?
        get() = if (!garanti || garantiBitis.isBlank()) null
        else try { ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(garantiBitis)) } catch (_: Exception) { null }

    val garantiYazi: String
        get() {
            if (!garanti) return "Garanti yok"
            val g = garantiKalanGun ?: return "Garanti var"
            if (g < 0) return "Garanti bitti"
            val ay = try {
                ChronoUnit.MONTHS.between(LocalDate.now(), LocalDate.parse(garantiBitis))
            } catch (_: Exception) { 0L }
            // ChronoUnit.MONTHS counts whole months only, so with 20 days left ay is 0 and the day
            // count is shown.
            return if (ay >= 1) "Garanti: $ay ay kaldı" else "Garanti: $g gün kaldı"
        }
}
