/*
 * One live channel of a list: its address and VLC options, group, logo, EPG id, list number,
 * catch-up (archive) settings and, for Xtream lists, the numeric stream id.
 */
package dorlelin.tv

/** Canlı kanal. [numara] 0 ise listede numarası yok; [streamId] yalnız Xtream kanallarında dolu. */
data class Kanal(
    val id: String,
    val ad: String,
    val adres: String,
    val grup: String,
    val logo: String = "",
    val epgId: String = "",
    val numara: Int = 0,
    val arsiv: Arsiv? = null,
    val secenekler: List<String> = emptyList(),
    val streamId: Long? = null,
)
