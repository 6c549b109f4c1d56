package dorlelin.veresiye

/** Gecikme eşiği (gün). */
const val GECIKME_GUN = 60

/** Adresin satır sonu ya da virgülden önceki ilk parçasını döndürür. */
fun adresYeri(adres: String): String =
    adres.split('\n', ',').firstOrNull()?.trim().orEmpty()
