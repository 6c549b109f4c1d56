/*
 * Holds one read kind-30402 listing and derives its display location, address string and whether
 * this device's key authored it.
 */
package dorlelin.portal

/** Okunmuş ilan (kind 30402). */
data class Ilan(
    val id: String,
    val yazar: String,
    val d: String,
    val zaman: Long,
    val tur: IlanTuru,
    val baslik: String,
    val aciklama: String,
    val fiyat: Long,
    val il: String,
    val ilce: String,
    val fotolar: List<String>,
    val satildi: Boolean,
    val kaynak: String,
) {
    /**
     * Blank parts are dropped: il "Ankara" with blank ilce gives "Ankara", and both blank gives
     * "".
     */
    val konum: String get() = listOf(ilce, il).filter { it.isNotBlank() }.joinToString(", ")
    /**
     * Combines the kind, author key and d tag into one address.
     */
    val adres: String get() = "30402:$yazar:$d"
    /** Bu cihazın kimliğiyle mi yayımlandı? */
    val benim: Boolean get() = yazar == Kimlik.acik
}
