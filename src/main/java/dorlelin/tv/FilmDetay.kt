/*
 * Holds a VOD item's detail and poster metadata, with every field defaulting to an empty string.
 */
package dorlelin.tv

/** VOD'un detay/afiş meta verisi. */
data class FilmDetay(
    val aciklama: String = "", val tur: String = "", val yonetmen: String = "",
    val oyuncular: String = "", val sure: String = "", val puan: String = "",
    val yil: String = "", val ulke: String = "", val fragman: String = "",
    val kapak: String = "",
    val arkaplan: String = "",
) {
    /**
     * True only when all five descriptive fields are blank; genre, rating, year, trailer and
     * images are ignored.
     */
    val bosMu: Boolean get() =
        aciklama.isBlank() && yonetmen.isBlank() && oyuncular.isBlank() && sure.isBlank() && ulke.isBlank()
}
