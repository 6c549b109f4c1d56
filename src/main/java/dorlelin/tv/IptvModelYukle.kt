package dorlelin.tv

/** Profilin içeriğini yükler. */
suspend fun IptvModel.yukleIcerik(p: IptvProfil, zorla: Boolean): IptvIcerik =
    icerikYukle(p, profilKlasoru(p), zorla)
