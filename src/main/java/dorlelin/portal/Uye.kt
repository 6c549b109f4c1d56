/*
 * Holds one member's public key and application form details.
 */
package dorlelin.portal

/**
 * DorleLin Cloud Portal — Üyelik.
 *
 * Üyenin açık anahtarı, adı, yetkilisi, telefonu, ili ve ilçesi.
 */
data class Uye(
    val pubkey: String,
    val ad: String,
    val yetkili: String,
    val tel: String,
    val il: String,
    val ilce: String,
) {
    /**
     * Blank parts are skipped, so a blank ilce leaves only il, with no comma.
     */
    val konum: String get() = listOf(ilce, il).filter { it.isNotBlank() }.joinToString(", ")
}
