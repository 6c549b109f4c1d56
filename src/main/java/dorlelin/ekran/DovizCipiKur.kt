package dorlelin.ekran

/** Döviz kurunu çeker. */
private suspend fun dovizCipiKur(): Doviz.Kur? = Doviz.cek()
