/*
 * Pairs an account with its computed balance and activity dates, and derives how long a positive
 * balance has gone unpaid.
 */
package dorlelin.veresiye

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Cari + hesaplanmış bakiye
 * (pozitif → cari borçlu).
 */
data class CariOzet(
    val cari: Cari,
    val bakiye: Long,
    val sonIslem: String,   // en son hareket tarihi (YYYY-MM-DD), yoksa ""
    val sonTahsilat: String,// en son Tahsilat tarihi (YYYY-MM-DD), yoksa ""
    val ilkBorc: String,    // açık bakiyenin başladığı borç tarihi (geciken için yedek)
) {
    /** Açık bakiyenin yaşı: son ödemeden (yoksa açık borçtan) bu yana gün. Ödemesiz 0. */
    val odemesizGun: Long
        get() {
            // A zero or negative balance means nothing is owed, so there is no unpaid age.
            if (bakiye <= 0) return 0
            // Counts from the first open debt when no collection was ever recorded.
            val ref = if (sonTahsilat.isNotBlank()) sonTahsilat else ilkBorc
            if (ref.isBlank()) return 0
            return try {
                // take(10) keeps the YYYY-MM-DD part; an unparsable value gives 0 instead of
                // throwing.
                ChronoUnit.DAYS
                    .between(LocalDate.parse(ref.take(10)), LocalDate.now())
            } catch (e: Exception) { 0L }
        }
}
