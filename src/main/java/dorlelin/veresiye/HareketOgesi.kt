/*
 * Two item kinds let one list interleave month headers with movement rows.
 */
package dorlelin.veresiye

/** Hareket listesi öğeleri: yıl+ay başlığı ve bakiyeli hareket satırı. */
sealed class HareketOgesi {
    /**
     * A header carries separate charge and collection totals.
     */
    data class Baslik(val yilAy: String, val borc: Long, val tahsilat: Long) : HareketOgesi()
    data class Satir(val h: Hareket, val bakiyeSonra: Long) : HareketOgesi()
}
