/*
 * Count, income and expense totals; net is recomputed on every read.
 */
package dorlelin.kasa

/** Gelir / gider özeti. */
data class Toplam(val adet: Int, val gelir: Long, val gider: Long) {
    val net: Long get() = gelir - gider
}
