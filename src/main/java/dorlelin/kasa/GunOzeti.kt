/*
 * Daily totals of income and expense, with a per-payment-method breakdown.
 */
package dorlelin.kasa

data class GunOzeti(
    val gelir: Long,
    val gider: Long,
    val odemeye: Map<String, Long>
) {
    /**
     * Recomputed on each access, so gelir 500 and gider 200 give 300.
     */
    val net: Long get() = gelir - gider
}
