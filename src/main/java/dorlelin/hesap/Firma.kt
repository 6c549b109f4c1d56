/*
 * Holds the company profile as plain strings and derives display text from them: a place line, a
 * footer line that joins the place with the phone, and initials.
 */
package dorlelin.hesap

import dorlelin.TR

/** Senin firman. Tüm alanlar isteğe bağlı; boş bırakılanlar "" olur. */
data class Firma(
    val ad: String = "",
    val yetkili: String = "",
    val tel: String = "",
    val il: String = "",
    val ilce: String = "",
    val adres: String = "",
    val vergiDairesi: String = "",
    val vergiNo: String = "",
    val eposta: String = "",
    val web: String = "",
    val altYazi: String = "",
    val logo: String = "",
) {
    /**
     * Blank parts are dropped before joining, so ilce "" with il "Ankara" gives just "Ankara",
     * with no stray separator.
     */
    val yer: String get() = listOf(ilce, il).filter { it.isNotBlank() }.joinToString(" / ")
    val altSatir: String get() = listOf(yer, tel).filter { it.isNotBlank() }.joinToString(" · ")
    /** Adın 1–2 baş harfi; ad boşsa "AY". */
    val basHarfler: String get() {
        // Splitting on runs of whitespace and dropping empty pieces means "  deniz  yapı ltd"
        // yields [deniz, yapı, ltd], so the initials are "DY".
        val p = ad.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return when {
            p.isEmpty() -> "AY"
            p.size == 1 -> p[0].take(2).uppercase(TR)
            else -> (p[0].take(1) + p[1].take(1)).uppercase(TR)
        }
    }
}
