/*
 * Holds five counts, and equality compares all five of them.
 */
package dorlelin.servis

data class ServisSayaclari(
    val tamirde: Int,
    val hazir: Int,
    val iade: Int,
    val bugunTeslim: Int,
    val acik: Int,
)
