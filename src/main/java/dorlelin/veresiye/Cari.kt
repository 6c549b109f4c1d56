package dorlelin.veresiye

import java.time.LocalDate

/**
 * Veresiye cari kaydı.
 * Bakiye ayrı tutulur (bkz. [CariOzet]).
 */
data class Cari(
    val id: Long = 0,
    val ad: String = "",
    val telefon: String = "",
    val telefon2: String = "",
    val adres: String = "",
    val sirket: String = "",
    val babaAdi: String = "",
    val tc: String = "",
    val eposta: String = "",
    val not: String = "",
    val kayit: String = LocalDate.now().toString(),
)
