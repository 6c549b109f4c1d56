package dorlelin.uzak

/** Sohbet mesajı: [ben] true ise bu taraftan gönderilmiş mesaj. */
data class UzakMesaj(val ben: Boolean, val metin: String, val zaman: Long = System.currentTimeMillis())
