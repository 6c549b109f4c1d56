package dorlelin.tv

/** Tam içerik paketi. */
data class IptvIcerik(
    val kanallar: List<Kanal>,
    val filmler: List<Film>,
    val diziler: List<Dizi>,
    val epgAdresleri: List<String>,
    val hesap: HesapBilgisi? = null,
    /** Gösterilecek uyarı (null = sorun yok). */
    val uyari: String? = null
)
