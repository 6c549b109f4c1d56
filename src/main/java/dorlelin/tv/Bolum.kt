/*
 * Immutable value record in which every field after adres defaults to empty.
 */
package dorlelin.tv

data class Bolum(
    val id: String,
    val sezon: Int,
    val no: Int,
    val ad: String,
    val adres: String,
    val sure: String = "",
    val aciklama: String = "",
    val resim: String = "",
    val secenekler: List<String> = emptyList()
)
