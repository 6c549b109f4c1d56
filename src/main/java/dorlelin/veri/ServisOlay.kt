package dorlelin.veri

/** Bir servis kaydının geçmişindeki olay. */
data class ServisOlay(
    val id: Long,
    val servisId: Long,
    val zaman: String,
    val durum: String,
    val aciklama: String,
    val kullanici: String,
)
