package dorlelin.portal

import dorlelin.hesap.FirmaDurumu

/** İlan taslağı. */
data class IlanTaslak(
    val d: String? = null,
    val tur: IlanTuru = IlanTuru.IKINCIEL,
    val baslik: String = "",
    val aciklama: String = "",
    val fiyat: Long = 0L,
    val il: String = FirmaDurumu.firma.il,
    val ilce: String = FirmaDurumu.firma.ilce,
    val fotolar: List<String> = emptyList(),
    val kaynak: String = "",
    val satildi: Boolean = false,
)
