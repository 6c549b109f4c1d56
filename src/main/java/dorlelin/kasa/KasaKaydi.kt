package dorlelin.kasa

// --- Veri modelleri ---

data class KasaKaydi(
    val id: Long = 0,
    val tarih: String,
    val gelir: Boolean,         // true = gelir (giriş), false = gider (çıkış)
    val tutar: Long,
    val aciklama: String,
    val odeme: String = "Nakit",
    val kaynak: String = "",
    val kaynakId: Long? = null,
    val kullanici: String = ""
)

/** Kasa kayıtlarının ödeme şekilleri; gün özeti bu sırayla bölünür. */
val ODEME_SEKILLERI = listOf("Nakit", "Kart", "Havale")
