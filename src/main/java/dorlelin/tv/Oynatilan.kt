package dorlelin.tv

// Oynatıcıya verilen öğe
data class Oynatilan(
    val tur: IcerikTuru,
    val id: String,
    val baslik: String,
    val adres: String,
    val secenekler: List<String> = emptyList(),   // VLC seçenekleri
    val kanal: Kanal? = null,
    val arsiv: EpgProgram? = null,   // canlı kanalın geçmiş yayın olarak oynatılışı
    val bolumler: List<Bolum> = emptyList(),
    val dizi: Dizi? = null,
) {
    // Canlı yayın yalnız arşivden oynatılırken sarılabilir; diğer türler her zaman sarılabilir.
    val sarilabilir: Boolean get() = tur != IcerikTuru.CANLI || arsiv != null
}
