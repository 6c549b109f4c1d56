package dorlelin.ekran

/** Döviz kurunu çeker. */
internal suspend fun dovizPenceresiKurCek(): Doviz.Kur? = Doviz.cek()
