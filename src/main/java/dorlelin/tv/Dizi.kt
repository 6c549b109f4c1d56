/*
 * Immutable record whose optional fields default to empty values, except seriesId, which defaults
 * to null.
 */
package dorlelin.tv

data class Dizi(
    val id: String,
    val ad: String,
    val kategori: String,
    val poster: String = "",
    val puan: String = "",
    val yil: String = "",
    val aciklama: String = "",
    val seriesId: Long? = null,
    val bolumler: List<Bolum> = emptyList()
)
