package dorlelin.tv

/** Müşteri hesabı. */
data class HesapBilgisi(
    val durum: String,
    val bitis: Long?,
    val aktifBaglanti: Int,
    val maxBaglanti: Int,
    val deneme: Boolean,
    val sunucuSaatDilimi: String,
)
