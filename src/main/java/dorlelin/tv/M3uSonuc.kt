package dorlelin.tv

/** Bir M3U içeriğinin çözümlenmiş sonucu (sekmeler kanal/film/diziye göre ayrılır). */
class M3uSonuc(
    val kanallar: List<Kanal>,
    val filmler: List<Film>,
    val diziler: List<Dizi>,
    val epgAdresleri: List<String>,
)
