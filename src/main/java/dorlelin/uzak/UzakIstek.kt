package dorlelin.uzak

/** Uzak bağlantı isteği: isteyenin adı, doğrulanıp doğrulanmadığı, IP'si ve bitiş zamanı. */
internal data class UzakIstek(val ad: String, val dogrulandi: Boolean, val ip: String, val bitis: Long)
