/*
 * Immutable record of one stock movement row, keyed to its stock.
 */
package dorlelin.veri

data class StokHareket(
    val id: Long,
    val stokId: Long,
    val zaman: String,
    val degisim: Int,
    val sebep: String,
    val birim: Long,
    val kullanici: String,
)
