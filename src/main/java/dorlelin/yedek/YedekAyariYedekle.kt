package dorlelin.yedek

/** Şimdi bir yedek alır ve sonucu metin olarak döndürür. */
suspend fun yedekAyariYedekle(): String = Yedek.simdiYedekle()
