package dorlelin.portal

/**
 * Bir mesaj kaydı.
 *
 * @param yazar  gönderen kimlik
 * @param metin  düz metin
 */
data class Mesaj(
    val id: String,
    val yazar: String,
    val karsi: String,
    val zaman: Long,
    val metin: String,
    /** Mesajın iliştiği ilan; yoksa ikisi de boş. */
    val ilanAdres: String?,
    val ilanBaslik: String?,
) {
    /** Bu mesajı BEN mi gönderdim (balon sağda/solda). */
    val benim: Boolean
        get() = yazar == Kimlik.acik
}
