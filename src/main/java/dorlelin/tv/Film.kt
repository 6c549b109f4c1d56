package dorlelin.tv

/** Bir VOD (film) girisi. */
data class Film(
    val id: String,
    val ad: String,
    val kategori: String,
    val poster: String = "",
    val puan: String = "",
    val yil: String = "",
    val adres: String = "",
    val streamId: Long? = null,
    val uzanti: String = "mp4",
    val eklenme: Long = 0L,
    val secenekler: List<String> = emptyList(),
)
