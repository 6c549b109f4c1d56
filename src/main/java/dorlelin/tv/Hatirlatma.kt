/*
 * A scheduled reminder for one programme on one channel.
 */
package dorlelin.tv

/** Kurulan bir hatırlatma. */
data class Hatirlatma(
    val kanalId: String,
    val kanalAd: String,
    val baslik: String,
    val bas: Long,
    val bit: Long
) {
    /**
     * Joins channel id and start time, e.g. "k1@500".
     */
    val anahtar: String get() = "$kanalId@$bas"
}
