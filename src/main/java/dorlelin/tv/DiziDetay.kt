/*
 * Immutable record of three strings and a Bolum list, with no defaults.
 */
package dorlelin.tv

data class DiziDetay(
    val aciklama: String,
    val tur: String,
    val oyuncular: String,
    val bolumler: List<Bolum>
)
