package dorlelin.tv

/** EPG verisini yükler. */
suspend fun IptvModel.epgVeriAl(ic: IptvIcerik, p: IptvProfil, zorla: Boolean): EpgVeri =
    dorlelin.tv.epgYukle(ic.epgAdresleri, profilKlasoru(p), ic.kanallar, p.ua, zorla)
